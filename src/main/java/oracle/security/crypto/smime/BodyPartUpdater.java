/*
 * Runs its work in the constructor, so creating an instance updates the part's headers. An
 * enclosed MimeMessage is saved first so its headers are current before the outer part's headers
 * are recomputed. The protected MimeBodyPart.updateHeaders is reached by reflection.
 */
package oracle.security.crypto.smime;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Brings a body part's headers up to date, as <code>saveChanges</code> does for a message; an
 * enclosed message is saved too.
 */
class BodyPartUpdater
{
  BodyPartUpdater(MimeBodyPart part)
       throws MessagingException
  {
    try
    {
      Object content = part.getContent();
      if (content instanceof MimeMessage)
        ((MimeMessage) content).saveChanges();
      // Looked up on MimeBodyPart itself, so the call also applies to subclasses.
      Method update = MimeBodyPart.class.getDeclaredMethod("updateHeaders");
      update.setAccessible(true);
      update.invoke(part);
    }
    catch (InvocationTargetException ex)
    {
      // Rethrows the exception thrown inside updateHeaders rather than the reflection wrapper.
      throw (MessagingException) ex.getCause();
    }
    catch (IOException | ReflectiveOperationException ex)
    {
      throw new MessagingException("Cannot update headers", ex);
    }
  }
}
