/*
 * Value type for a voice codec choice: a codec number plus a parameter string, with equality and
 * hashing over both.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTCodec implements NoObfuscate
{
  
  public static final int CODEC_SPEEX = 0;
  public static final int CODEC_AMR = 1;
  
  public int codecNo;
  public String codecParams;
  
  public static final PTTCodec[]ALL_CODECS = {
    new PTTCodec(CODEC_SPEEX),
    new PTTCodec(CODEC_AMR, "1")
  };
  
  public static final PTTCodec DEFAULT_CODEC = new PTTCodec(CODEC_SPEEX, "");
  
  public PTTCodec(int codecNo, String codecParams)
  {
    this.codecNo = codecNo;
    this.codecParams = codecParams;
  }
  
  public PTTCodec(int codecNo)
  {
    this.codecNo = codecNo;
    this.codecParams = "";
  }

  @Override
  public int hashCode()
  {
    // Hashes the concatenated text, so AMR with "1" hashes "11", and a null parameter hashes as
    // "null". Changing the public fields of an instance held in a hash set breaks lookups.
    return (codecNo + codecParams).hashCode();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof PTTCodec))
      return false;
      
    if (codecNo != ((PTTCodec)obj).codecNo)
      return false;
      
    if (codecParams != null && ((PTTCodec) obj).codecParams != null)
      return codecParams.equals(((PTTCodec) obj).codecParams);
      
    return (codecParams == null && ((PTTCodec) obj).codecParams == null);
  }
}
