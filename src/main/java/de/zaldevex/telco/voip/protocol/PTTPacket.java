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

/**
 * Base of all protocol packets. Holds the header every packet shares (flags, id, request id);
 * subclasses supply command code, priority and payload.
 */
public abstract class PTTPacket implements XmlNode, NoObfuscate
{
  /**
   * Header flag bits. setId and setRequestId only add their bit; only init can clear them.
   */
  static final int FLAG_MESSAGE_ID_SET = 0x01;
  static final int FLAG_REQUEST_ID_SET = 0x02;
  
  private static final Log log = LogFactory.getLog(PTTPacket.class);

  /**
   * id starts at -1 with no flag bit set, so hasPacketId is false until setId or init supplies
   * one.
   */
  private int GENERATE_NEW_ID = -1;

  private int flags = 0;

  private int id = GENERATE_NEW_ID;

  private int requestId = 0;

  /**
   * A lower number means a higher priority.
   */
  public static final int PRIORITY_HIGH = 0;

  public static final int PRIORITY_NORMAL = 1;

  public static final int PRIORITY_LOW = 2;
  
  /**
   * Chosen once at class load and shared by writeXml of every packet.
   */
  private static XmlAttributesWriter xmlAttributesWriter = null;
  
  // use the specialised writer when it is available, else the plain one
  static
  {
    // Any exception, whether the class is absent, cannot be instantiated or is of the wrong type,
    // falls back to the plain writer.
    try
    {
      xmlAttributesWriter = (XmlAttributesWriter) Class.forName("com.elvirix.obfuscated.tp").newInstance();
    } catch (Exception e)
    {
      xmlAttributesWriter = new XmlAttributesWriter();
    }
  }

  /**
   * Command code; newPacket builds packets from these codes, so a new packet class needs a case
   * there too.
   */
  public abstract int getCode();

  public abstract int getPriority();

  public abstract InputStream getPayload() throws IOException;
  
  public abstract void setPayload(SegmentedInputStream stream) throws IOException;

  /**
   * Builds an empty packet for a received command code. Any code without a case returns null, so
   * callers must check. Every call returns a new instance.
   */
  public static PTTPacket newPacket(int code)
  {
    PTTPacket pkt = null;
    // Codes are sparse and not in order (14 precedes 11); case order has no effect, but each code
    // may appear only once.
    switch (code)
    {
    case 0x00:
      pkt = new PTTServerGreeting();
      break;
    case 0x01:
      pkt = new PTTLoginRequest();
      break;
    case 0x02:
      pkt = new PTTLoginResponse();
      break;
    case 0x03:
      pkt = new PTTKeepAliveRequest();
      break;
    case 0x04:
      pkt = new PTTKeepAliveResponse();
      break;
    case 0x05:
      pkt = new PTTConfigureParameter();
      break;
    case 0x06:
      pkt = new PTTBye();
      break;
    case 0x07:
      pkt = new PTTTimesyncRequest();
      break;
    case 0x08:
      pkt = new PTTTimesyncResponse();
      break;
    case 0x09:
      pkt = new PTTTimesyncAck();
      break;
    case 0x0a:
      pkt = new PTTUpdateTimestamp();
      break;
    case 14:
      pkt = new PTTVoiceData();
      break;
    case 11:
      pkt = new PTTStartCallRequest();
      break;
    case 13:
      pkt = new PTTStartCallResponse();
      break;
    case 15:
      pkt = new PTTStopCall();
      break;
    case 16:
      pkt = new PTTAutoConfigRequest();
      break;
    case 17:
      pkt = new PTTAutoConfigResponse();
      break;
    case 18:
      pkt = new PTTCallInterrupted();
      break;
    case 20:
      pkt = new PTTClientListRequest();
      break;
    case 21:
      pkt = new PTTClientListResponse();
      break;
    case 22:
      pkt = new PTTGroupListRequest();
      break;
    case 23:
      pkt = new PTTGroupListResponse();
      break;
    case 24:
      pkt = new PTTUserChanged();
      break;
    case 25:
      pkt = new PTTClientLeft();
      break;
    case 26:
      pkt = new PTTUpdateCurrentGroup();
      break;
    case 27:
      pkt = new PTTGroupSwitchRequest();
      break;
    case 28:
      // SimpleResponse serves codes 28, 91, 107, 112 and 125 and is given the code to tell them
      // apart.
      pkt = new SimpleResponse(code);
      break;
    case 29:
      pkt = new PTTGroupChanged();
      break;
    case 32:
      pkt = new PTTChangeNotificationSubscription();
      break;
    case 35:
      pkt = new PTTPositionUpdate();
      break;
    case 36:
      pkt = new PTTPositionUpdateResponse();
      break;
    case 40:
      pkt = new PTTInvokeRequest();
      break;
    case 41:
      pkt = new PTTInvokeResult();
      break;
    case 42:
      pkt = new PTTSessionCreate();
      break;
    case 43:
      pkt = new PTTSessionRequest();
      break;
    case 44:
      pkt = new PTTSessionResponse();
      break;
    case 45:
      pkt = new PTTSessionNotification();
      break;
    case 46:
      pkt = new PTTSessionModify();
      break;
    case 51:
      pkt = new PTTStatusListMessage();
      break;
    case 52:
      pkt = new PTTSwitchStatusRequest();
      break;
    case 53:
      pkt = new PTTSwitchStatusMessage();
      break;
    case 70:
      pkt = new PTTMapRequest();
      break;
    case 71:
      pkt = new PTTMapResponse();
      break;
    case 81:
        pkt = new PTTSubmitMessageRequest();
        break;
    case 82:
        pkt = new PTTUpdateMessageResponse();
        break;
    case 83:
        pkt = new PTTMessageNotification();
        break;
    case 88:
        pkt = new PTTUpdateRecipientInfoRequest();
        break;
    case 89:
        pkt = new PTTDeleteMessageRequest();
        break;
    case 90:
        pkt = new PTTUpdateMyProfileRequest();
        break;
    case 91:
        pkt = new SimpleResponse(code);
        break;
    case 92:
        pkt = new PTTMyProfileNotification();
        break;
    case 100:
        pkt = new PTTUpdateGroupRequest();
        break;
    case 101:
        pkt = new PTTUpdateGroupResponse();
        break;
    case 102:
        pkt = new PTTSearchGroupRequest();
        break;
    case 103:
        pkt = new PTTSearchGroupResponse();
        break;
    case 104:
        pkt = new PTTGroupRequest();
        break;
    case 105:
        pkt = new PTTGroupResponse();
        break;
    case 106:
        pkt = new PTTUpdateMyGroupRequest();
        break;
    case 107:
        pkt = new SimpleResponse(code);
        break;
    case 108:
        pkt = new PTTMyGroupNotification();
        break;
    case 109:
        pkt = new PTTReadGroupMembersRequest();
        break;
    case 110:
        pkt = new PTTGroupRightsResponse();
        break;
    case 111:
        pkt = new PTTUpdateGroupMemberRequest();
        break;
    case 112:
        pkt = new SimpleResponse(code);
        break;
    case 113:
        pkt = new PTTGroupRequestNotification();
        break;
    case 120:
        pkt = new PTTSearchUserRequest();
        break;
    case 121:
        pkt = new PTTSearchUserResponse();
        break;
    case 122:
        pkt = new PTTUserRequest();
        break;
    case 123:
        pkt = new PTTUserResponse();
        break;
    case 124:
        pkt = new PTTUpdateBuddyRequest();
        break;
    case 125:
        pkt = new SimpleResponse(code);
        break;
    case 126:
        pkt = new PTTBuddyNotification();
        break;
    case 127:
        pkt = new PTTBuddyRequestNotification();
        break;
    case 1000:
        pkt = new PTTSendFilePerEmailRequest();
        break;
    case 1001:
        pkt = new PTTSendFilePerEmailResponse();
        break;
    default:
      pkt = null;
    }
    return pkt;
  }

  /**
   * Overwrites all three header fields at once. Flags are stored as given and not derived from id
   * or requestId, so hasPacketId and isResponsePacket follow the passed flags.
   */
  public void init(int flags, int id, int requestId)
  {
    this.flags = flags;
    this.id = id;
    this.requestId = requestId;
  }

  /**
   * Marks the id as set, so hasPacketId becomes true even for 0 or -1.
   */
  public void setId(int id)
  {
    setPacketFlag(FLAG_MESSAGE_ID_SET);
    this.id = id;
  }

  public int getId()
  {
    return id;
  }
  
  public int getRequestId()
  {
    return requestId;
  }

  public int getPacketFlags()
  {
    return flags;
  }
  
  /**
   * True only if every bit of flag is set; with the single-bit flags used here that is one bit.
   */
  private boolean hasPacketFlag(int flag)
  {
    return ((flags & flag) == flag);
  }
  
  private void setPacketFlag(int flag)
  {
    flags |= flag;
  }
  
  public boolean hasPacketId()
  {
    return hasPacketFlag(FLAG_MESSAGE_ID_SET);
  }
  
  /**
   * A packet counts as a response exactly when the request id bit is set, by setRequestId or by
   * init flags.
   */
  public boolean isResponsePacket()
  {
    return hasPacketFlag(FLAG_REQUEST_ID_SET);
  }

  /**
   * Also marks the packet as a response, see isResponsePacket.
   */
  public void setRequestId(int id)
  {
    setPacketFlag(FLAG_REQUEST_ID_SET);
    this.requestId = id;
  }

  @Override
  public void writeXml(XmlWriter xmlWriter) throws IOException
  {
    // Attributes come out in fixed order: cmd, class, flags, id, req. The id is written even when
    // no id flag is set, e.g. as -1.
    xmlWriter.writeStartElement("PTTPacket");
    xmlWriter.writeAttribute("cmd", "" + getCode());
    xmlWriter.writeAttribute("class", StringUtils.getSimpleClassName(this.getClass()));
    xmlWriter.writeAttribute("flags", "" + flags);
    xmlWriter.writeAttribute("id", "" + id);
    xmlWriter.writeAttribute("req", "" + requestId);
    // Hands the packet to the shared attributes writer before the element is closed.
    xmlWriter.writeObject(xmlAttributesWriter, this);
    xmlWriter.writeEndElement();
  }

  /**
   * Text form is the XML of writeXml; IOException never leaves this method.
   */
  @Override
  public String toString()
  {
    WriterSink sink = new WriterSink();
    try
    {
      XmlWriter xmlWriter = new XmlWriter(sink);
      writeXml(xmlWriter);
      xmlWriter.close();
    } catch (IOException e)
    {
      // Logged and swallowed; the text written so far is returned, possibly incomplete.
      log.error("IOException on XML String operations. OOM? ", e);
    }
    return sink.toString();
  }
}
