/*
 * Codes for message types, chat subtypes, message part kinds and message field parameters.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

public interface PTTMessageConstants extends NoObfuscate
{
  // messsage constants
  public final static int WORKFLOW_MESSAGE_TYPE = 1;
  public final static int MAIL_MESSAGE_TYPE = 2;
  public final static int CHAT_MESSAGE_TYPE = 3;
  
  /**
   * 0 lies outside the subtype numbers 1 and 2, so it cannot clash with a real subtype.
   */
  public final static int ALL_SUBTYPES = 0;
  /**
   * Built from the same numbers as CHAT_MESSAGE_TYPE with DIRECT_CHAT_SUBTYPE and
   * GROUP_CHAT_SUBTYPE below. Changing one pair without the other lets the int and object forms
   * disagree.
   */
  public final static MessageType DIRECT_CHAT_TYPE = new MessageType(CHAT_MESSAGE_TYPE, 1);
  public final static MessageType GROUP_CHAT_TYPE = new MessageType(CHAT_MESSAGE_TYPE, 2);
  public final static int DIRECT_CHAT_SUBTYPE = 1;
  public final static int GROUP_CHAT_SUBTYPE = 2;

  public final static int TOP_MESSAGE_ID = 1;

  public final static int PART_TEXT_BODY = 1;

  // fields of messages
  public final static int ALL_FIELDS = 0xf;
  /**
   * ALL_FIELDS above is 0xf (15), a value none of these field codes uses.
   */
  public final static int PARAM_SUBJECT = 1;
  public final static int PARAM_CREATION_DATE = 2;
  public final static int PARAM_LAST_CHANGE_DATE = 3;
  public final static int PARAM_RECEIVE_DATE = 4;
  public final static int PARAM_READ_DATE = 5;
  public final static int PARAM_WORKFLOW_TYPE_NAME = 10;
  public final static int PARAM_WORKFLOW_ANSWER_LIST = 11;
  public final static int PARAM_WORKFLOW_ANSWER = 12;
  public final static int PARAM_WORKFLOW_STATUS = 13;
}
