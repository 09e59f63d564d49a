/*
 * Wraps a java.util.Date so it can sit inside ASN.1 structures. Each encoding builds a Bouncy
 * Castle Time from the stored date, and Time picks the concrete ASN.1 time type.
 */
package oracle.security.crypto.asn1;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Time;

/**
 * A date as ASN.1 Time: UTCTime for 1950 to 2049, GeneralizedTime otherwise.
 */
public class ASN1Date extends ASN1Object
{
  private Date date;

  /**
   * Creates the value for the given date.
   */
  public ASN1Date(Date date)
  {
    this.date = date;
  }

  public ASN1Primitive toASN1Primitive()
  {
    return new Time(date).toASN1Primitive();
  }
}
