/*
 * Abstract base for every protocol packet. Each subclass supplies its command code, priority and
 * payload stream, while this class keeps the header common to all of them: a flag word, a message
 * id and the id of the request being answered. newPacket turns a command code into an empty packet
 * of the matching subclass with a default header, which init and setPayload can then fill. setId
 * and setRequestId set a header field together with its flag bit, and writeXml and toString render
 * the header and attributes as XML.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.XmlAttributesWriter;
import com.elvirix.obfuscated.XmlNode;
import com.elvirix.obfuscated.XmlWriter;
import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StringUtils;
import com.elvirix.obfuscated.WriterSink;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTBuddyNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTBuddyRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTMyProfileNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdateResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTReadGroupMembersRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRightsResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSendFilePerEmailRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSendFilePerEmailResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionModify;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncAck;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateBuddyRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyProfileRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateRecipientInfoRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateTimestamp;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PTTPacket implements XmlNode, NoObfuscate
{
  /**
   * Bit flags in the header flag word, each marking one optional field as present. hasPacketFlag
   * tests them independently, so a new flag needs its own bit.
   */
  static final int FLAG_MESSAGE_ID_SET = 0x01;
  static final int FLAG_REQUEST_ID_SET = 0x02;
  
  /**
   * Used only by toString to report a failed XML render.
   */
  private static final Log log = LogFactory.getLog(PTTPacket.class);

  /**
   * Marker value -1 for an id not yet assigned. New packets start with it until setId or init
   * replaces it.
   */
  private int GENERATE_NEW_ID = -1;

  /**
   * Set as a whole only through init, or bit by bit through setId and setRequestId. No method here
   * clears a bit.
   */
  private int flags = 0;

  private int id = GENERATE_NEW_ID;

  /**
   * Id of the request this packet answers, meaningful only once FLAG_REQUEST_ID_SET is on.
   */
  private int requestId = 0;

  /**
   * Priority values ordered so that a smaller number names a higher priority.
   */
  public static final int PRIORITY_HIGH = 0;

  public static final int PRIORITY_NORMAL = 1;

  public static final int PRIORITY_LOW = 2;
  
  /**
   * Shared by all packets and chosen once, when the class is loaded.
   */
  private static XmlAttributesWriter xmlAttributesWriter = null;
  
  // use the specialised writer when it is available, else the plain one
  static
  {
    try
    {
      // Any exception from loading, creating or casting the named class falls back to the base
      // writer. This includes ClassCastException when the class is not an XmlAttributesWriter.
      xmlAttributesWriter = (XmlAttributesWriter) Class.forName("com.elvirix.obfuscated.tp").newInstance();
    } catch (Exception e)
    {
      xmlAttributesWriter = new XmlAttributesWriter();
    }
  }

  /**
   * writeXml prints this as the cmd attribute, and newPacket maps the same codes to subclasses.
   */
  public abstract int getCode();

  public abstract int getPriority();

  public abstract InputStream getPayload() throws IOException;
  
  public abstract void setPayload(SegmentedInputStream stream) throws IOException;

  /**
   * Factory from command code to a fresh, empty packet of the matching subclass. The packet keeps
   * its default header (flags 0, id -1, request id 0) until init or the setters change it. Unknown
   * codes return null rather than throwing, so callers must check for null before use.
   */
  public static PTTPacket newPacket(int code)
  {
    PTTPacket pkt = null;
    // Java requires case labels to be distinct constants. Two PTTProtocol codes sharing a value,
    // or one equal to the literals 109 or 110 below, would not compile.
    switch (code)
    {
    case PTTProtocol.PTT_SERVER_GREETING:
      pkt = new PTTServerGreeting();
      break;
    case PTTProtocol.PTT_LOGIN_REQUEST:
      pkt = new PTTLoginRequest();
      break;
    case PTTProtocol.PTT_LOGIN_RESPONE:
      pkt = new PTTLoginResponse();
      break;
    case PTTProtocol.PTT_KEEPALIVE_REQUEST:
      pkt = new PTTKeepAliveRequest();
      break;
    case PTTProtocol.PTT_KEEPALIVE_RESPONSE:
      pkt = new PTTKeepAliveResponse();
      break;
    case PTTProtocol.PTT_CONFIGURE_PARAMETER:
      pkt = new PTTConfigureParameter();
      break;
    case PTTProtocol.PTT_BYE:
      pkt = new PTTBye();
      break;
    case PTTProtocol.PTT_TIMESYNC_REQUEST:
      pkt = new PTTTimesyncRequest();
      break;
    case PTTProtocol.PTT_TIMESYNC_RESPONSE:
      pkt = new PTTTimesyncResponse();
      break;
    case PTTProtocol.PTT_TIMESYNC_ACK:
      pkt = new PTTTimesyncAck();
      break;
    case PTTProtocol.PTT_UPDATE_TIMESTAMP:
      pkt = new PTTUpdateTimestamp();
      break;
    case PTTProtocol.PTT_VOICEDATA:
      pkt = new PTTVoiceData();
      break;
    case PTTProtocol.PTT_STARTCALL_REQUEST:
      pkt = new PTTStartCallRequest();
      break;
    case PTTProtocol.PTT_STARTCALL_RESPONSE:
      pkt = new PTTStartCallResponse();
      break;
    case PTTProtocol.PTT_CALL_FINISHED:
      pkt = new PTTStopCall();
      break;
    case PTTProtocol.PTT_AUTO_CONFIG_REQUEST:
      pkt = new PTTAutoConfigRequest();
      break;
    case PTTProtocol.PTT_AUTO_CONFIG_RESPONSE:
      pkt = new PTTAutoConfigResponse();
      break;
    case PTTProtocol.PTT_CALL_INTERRUPTED:
      pkt = new PTTCallInterrupted();
      break;
    case PTTProtocol.PTT_CLIENT_LIST_REQUEST:
      pkt = new PTTClientListRequest();
      break;
    case PTTProtocol.PTT_CLIENT_LIST_RESPONSE:
      pkt = new PTTClientListResponse();
      break;
    case PTTProtocol.PTT_GROUP_LIST_REQUEST:
      pkt = new PTTGroupListRequest();
      break;
    case PTTProtocol.PTT_GROUP_LIST_RESPONSE:
      pkt = new PTTGroupListResponse();
      break;
    case PTTProtocol.PTT_USER_CHANGED:
      pkt = new PTTUserChanged();
      break;
    case PTTProtocol.PTT_USER_LEFT:
      pkt = new PTTClientLeft();
      break;
    case PTTProtocol.PTT_UPDATE_CURRENT_GROUP:
      pkt = new PTTUpdateCurrentGroup();
      break;
    case PTTProtocol.PTT_GROUP_SWITCH_REQUEST:
      pkt = new PTTGroupSwitchRequest();
      break;
    case PTTProtocol.PTT_GROUP_SWITCH_RESPONSE:
      // The code is passed in because SimpleResponse serves several response codes, here and in
      // the cases for profile, my-group, group-member and buddy updates.
      pkt = new SimpleResponse(code);
      break;
    case PTTProtocol.PTT_GROUP_CHANGED:
      pkt = new PTTGroupChanged();
      break;
    case PTTProtocol.PTT_CHANGE_NOTIFICATION_SUBSCRIPTION:
      pkt = new PTTChangeNotificationSubscription();
      break;
    case PTTProtocol.PTT_POSITION_UPDATE:
      pkt = new PTTPositionUpdate();
      break;
    case PTTProtocol.PTT_POSITION_UPDATE_RESP:
      pkt = new PTTPositionUpdateResponse();
      break;
    case PTTProtocol.PTT_RMI_REQUEST:
      pkt = new PTTInvokeRequest();
      break;
    case PTTProtocol.PTT_RMI_RESULT:
      pkt = new PTTInvokeResult();
      break;
    case PTTProtocol.PTT_SESSION_CREATE:
      pkt = new PTTSessionCreate();
      break;
    case PTTProtocol.PTT_SESSION_REQUEST:
      pkt = new PTTSessionRequest();
      break;
    case PTTProtocol.PTT_SESSION_RESPONSE:
      pkt = new PTTSessionResponse();
      break;
    case PTTProtocol.PTT_SESSION_NOTIFICATION:
      pkt = new PTTSessionNotification();
      break;
    case PTTProtocol.PTT_SESSION_MODIFY:
      pkt = new PTTSessionModify();
      break;
    case PTTProtocol.PTT_STATUS_LIST_MESSAGE:
      pkt = new PTTStatusListMessage();
      break;
    case PTTProtocol.PTT_SWITCH_STATUS_REQUEST:
      pkt = new PTTSwitchStatusRequest();
      break;
    case PTTProtocol.PTT_SWITCH_STATUS_MESSAGE:
      pkt = new PTTSwitchStatusMessage();
      break;
    case PTTProtocol.PTT_MAP_REQUEST:
      pkt = new PTTMapRequest();
      break;
    case PTTProtocol.PTT_MAP_RESPONSE:
      pkt = new PTTMapResponse();
      break;
    case PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST:
        pkt = new PTTSubmitMessageRequest();
        break;
    case PTTProtocol.PTT_SUBMIT_MESSAGE_RESPONSE:
        pkt = new PTTUpdateMessageResponse();
        break;
    case PTTProtocol.PTT_MESSAGE_NOTIFICATION:
        pkt = new PTTMessageNotification();
        break;
    case PTTProtocol.PTT_UPDATE_RECIPIENT_INFO_REQ:
        pkt = new PTTUpdateRecipientInfoRequest();
        break;
    case PTTProtocol.PTT_DELETE_MESSAGE_REQ:
        pkt = new PTTDeleteMessageRequest();
        break;
    case PTTProtocol.PTT_UPDATE_MY_PROFILE_REQUEST:
        pkt = new PTTUpdateMyProfileRequest();
        break;
    case PTTProtocol.PTT_UPDATE_MY_PROFILE_RESPONSE:
        pkt = new SimpleResponse(code);
        break;
    case PTTProtocol.PTT_MY_PROFILE_NOTIFICATION:
        pkt = new PTTMyProfileNotification();
        break;
    case PTTProtocol.PTT_UPDATE_GROUP_REQUEST:
        pkt = new PTTUpdateGroupRequest();
        break;
    case PTTProtocol.PTT_UPDATE_GROUP_RESPONSE:
        pkt = new PTTUpdateGroupResponse();
        break;
    case PTTProtocol.PTT_SEARCH_GROUP_REQUEST:
        pkt = new PTTSearchGroupRequest();
        break;
    case PTTProtocol.PTT_SEARCH_GROUP_RESPONSE:
        pkt = new PTTSearchGroupResponse();
        break;
    case PTTProtocol.PTT_GROUP_REQUEST:
        pkt = new PTTGroupRequest();
        break;
    case PTTProtocol.PTT_GROUP_RESPONSE:
        pkt = new PTTGroupResponse();
        break;
    case PTTProtocol.PTT_UPDATE_MY_GROUP_REQUEST:
        pkt = new PTTUpdateMyGroupRequest();
        break;
    case PTTProtocol.PTT_UPDATE_MY_GROUP_RESPONSE:
        pkt = new SimpleResponse(code);
        break;
    case PTTProtocol.PTT_MY_GROUP_NOTIFICATION:
        pkt = new PTTMyGroupNotification();
        break;
    // Matched by literal number rather than a named constant. A PTTProtocol code with value 109 or
    // 110 added to this switch would clash with these labels.
    case 109:
        pkt = new PTTReadGroupMembersRequest();
        break;
    case 110:
        pkt = new PTTGroupRightsResponse();
        break;
    case PTTProtocol.PTT_UPDATE_GROUP_MEMBER_REQUEST:
        pkt = new PTTUpdateGroupMemberRequest();
        break;
    case PTTProtocol.PTT_UPDATE_GROUP_MEMBER_RESPONSE:
        pkt = new SimpleResponse(code);
        break;
    case PTTProtocol.PTT_GROUP_REQUEST_NOTIFICATION:
        pkt = new PTTGroupRequestNotification();
        break;
    case PTTProtocol.PTT_SEARCH_USER_REQUEST:
        pkt = new PTTSearchUserRequest();
        break;
    case PTTProtocol.PTT_SEARCH_USER_RESPONSE:
        pkt = new PTTSearchUserResponse();
        break;
    case PTTProtocol.PTT_USER_REQUEST:
        pkt = new PTTUserRequest();
        break;
    case PTTProtocol.PTT_USER_RESPONSE:
        pkt = new PTTUserResponse();
        break;
    case PTTProtocol.PTT_UPDATE_BUDDY_REQUEST:
        pkt = new PTTUpdateBuddyRequest();
        break;
    case PTTProtocol.PTT_UPDATE_BUDDY_RESPONSE:
        pkt = new SimpleResponse(code);
        break;
    case PTTProtocol.PTT_BUDDY_NOTIFICATION:
        pkt = new PTTBuddyNotification();
        break;
    case PTTProtocol.PTT_BUDDY_REQUEST_NOTIFICATION:
        pkt = new PTTBuddyRequestNotification();
        break;
    case PTTProtocol.PTT_SEND_FILE_PER_EMAIL_REQUEST:
        pkt = new PTTSendFilePerEmailRequest();
        break;
    case PTTProtocol.PTT_SEND_FILE_PER_EMAIL_RESPONSE:
        pkt = new PTTSendFilePerEmailResponse();
        break;
    // Covers any code not listed, including negative values. The null is the factory's signal for
    // an unsupported command.
    default:
      pkt = null;
    }
    return pkt;
  }

  /**
   * Copies the header fields as given, without deriving the flags from the ids. Example:
   * init(0x02, 7, 3) makes isResponsePacket true but hasPacketId false, even though the id is 7.
   */
  public void init(int flags, int id, int requestId)
  {
    this.flags = flags;
    this.id = id;
    this.requestId = requestId;
  }

  /**
   * Marks the id as present before storing it, so hasPacketId turns true even for -1.
   */
  public void setId(int id)
  {
    setPacketFlag(FLAG_MESSAGE_ID_SET);
    this.id = id;
  }

  /**
   * Still -1 if neither init nor setId has run.
   */
  public int getId()
  {
    return id;
  }
  
  public int getRequestId()
  {
    return requestId;
  }

  /**
   * The raw flag word as stored, for example 3 once both setId and setRequestId have run. writeXml
   * prints it as the flags attribute.
   */
  public int getPacketFlags()
  {
    return flags;
  }
  
  /**
   * True only when every bit of flag is set. With flags 3 both flags test true; with flags 2 only
   * FLAG_REQUEST_ID_SET does.
   */
  private boolean hasPacketFlag(int flag)
  {
    return ((flags & flag) == flag);
  }
  
  /**
   * Bitwise OR keeps bits already set, so setting the id never clears the request flag, and the
   * other way round.
   */
  private void setPacketFlag(int flag)
  {
    flags |= flag;
  }
  
  public boolean hasPacketId()
  {
    return hasPacketFlag(FLAG_MESSAGE_ID_SET);
  }
  
  /**
   * A packet counts as a response only through the request-id flag, not through the request id's
   * value.
   */
  public boolean isResponsePacket()
  {
    return hasPacketFlag(FLAG_REQUEST_ID_SET);
  }

  /**
   * Setting any request id, 0 included, makes the packet a response as isResponsePacket sees it.
   */
  public void setRequestId(int id)
  {
    setPacketFlag(FLAG_REQUEST_ID_SET);
    this.requestId = id;
  }

  /**
   * Writes the header as attributes of a PTTPacket element, with numbers turned into decimal text.
   * It then hands the whole packet to the shared attributes writer before ending the element, so
   * whatever that writer emits falls between the element's start and end.
   */
  @Override
  public void writeXml(XmlWriter xmlWriter) throws IOException
  {
    xmlWriter.writeStartElement("PTTPacket");
    xmlWriter.writeAttribute("cmd", "" + getCode());
    // The simple class name shows in the XML which subclass newPacket or a sender created.
    xmlWriter.writeAttribute("class", StringUtils.getSimpleClassName(this.getClass()));
    xmlWriter.writeAttribute("flags", "" + flags);
    xmlWriter.writeAttribute("id", "" + id);
    xmlWriter.writeAttribute("req", "" + requestId);
    xmlWriter.writeObject(xmlAttributesWriter, this);
    xmlWriter.writeEndElement();
  }

  @Override
  public String toString()
  {
    WriterSink sink = new WriterSink();
    // An IOException is logged and not rethrown, and the text written to the sink before the
    // failure is returned. toString therefore never throws it.
    try
    {
      XmlWriter xmlWriter = new XmlWriter(sink);
      writeXml(xmlWriter);
      // The close happens inside the try, so a failure while closing is logged like any other
      // IOException.
      xmlWriter.close();
    } catch (IOException e)
    {
      log.error("IOException on XML String operations. OOM? ", e);
    }
    return sink.toString();
  }
}
