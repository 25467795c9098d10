/*
 * Represents one chat thread: a group chat when no partner user is set, or a direct chat with one
 * partner. Messages are not held here. Each call pulls root messages from the
 * GenericMessageTypeHandler, keeps those that belong to this thread, and sorts them by compareId.
 * The unread count is recomputed whenever a matching message is created or changed and after
 * setRead. setTypeHandler must be called before getMessages, submitMessage, setRead or
 * onMessageCreatedOrChanged, because they all reach the handler.
 */
package de.zaldevex.telco.voip.api.messaging;

import com.elvirix.obfuscated.Marker;
import com.elvirix.obfuscated.Messages;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds information about a certain chat thread.
 * 
 */
public class Chat implements Marker, PTTMessageConstants {
	private GenericMessageTypeHandler typeHandler;
	private ClientDescriptor user=null;
	/**
	 * Counts unread messages sent by others; it is refreshed only by updateUnreadCount.
	 */
	private int unreadCount=0;
	private PTTClient client=null;

	public Chat(PTTClient client) { // Groupchat
		this.client=client;
		user=null;
	}

	/**
	 * A message that is not of DIRECT_CHAT_TYPE, or one lacking partner details, leaves user null
	 * and so makes this a group chat.
	 */
	public Chat(PTTClient client, GenericMessage genericMessage) {
		this.client=client;
		if ( genericMessage.getType().equals( DIRECT_CHAT_TYPE ) ) {
			user=getChatPartner( client, genericMessage );
		}
	}

	public Chat(PTTClient client,ClientDescriptor user) {
		this.client=client;
		this.user=user;
	}

	/**
	 * If this client sent the message, the partner is the recipient; otherwise it is the sender.
	 * Returns null when that side's details are absent.
	 */
	private static ClientDescriptor getChatPartner(PTTClient client, GenericMessage genericMessage) {
		ClientDescriptor cld=new ClientDescriptor();
		if ( genericMessage.getSenderId() == client.getUserId() ) { 
			GenericMessageRecipientInfo recipient=genericMessage.getRecipient();
			if ( recipient==null ) return null;
			
			cld.userId=recipient.getUserId();
			cld.username=recipient.getUsername();
			cld.alias=recipient.getUserAlias();
		}
		else { // received message
			MessageSenderDescriptor sender=genericMessage.getSender();
			if ( sender==null ) return null;
			
			cld.userId=sender.getUserId();
			cld.username=sender.getUsername();
			cld.alias=sender.getAlias();
		}
		return cld;
	}

	public void setTypeHandler(final GenericMessageTypeHandler typeHandler) {
		this.typeHandler=typeHandler;
	}

	public String getName() {
		return user==null
			? Messages.getText( "CHAT_GROUP_CHAT_NAME" )
			: user.alias
		;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public MessageType getMessageType() {
		return user==null
			? GROUP_CHAT_TYPE
			: DIRECT_CHAT_TYPE
		;
	}

	public GenericMessage[] getMessages() {
		if ( typeHandler == null ) throw new IllegalStateException( "call setTypeHandler() first" );
		Vector unsorted=typeHandler.listRoots( getMessageType() );
		
		{
			// This is an insertion sort: each matching message goes before the first
			// already-sorted message it compares lower than, or at the end. Messages that compare
			// equal keep their arrival order. For example, if B then A arrive and A compares lower
			// than B, the result is [A, B].
			Vector sorted=new Vector();
			for (int i = 0; i < unsorted.size(); i++) {
				GenericMessage message=(GenericMessage) unsorted.elementAt(i);
				if ( isMy( message ) ) {
					for (int j = 0; j < sorted.size(); j++) {
						GenericMessage message2=(GenericMessage) sorted.elementAt(j);
						if ( message.compareId( message2 ) < 0 ) {
							sorted.insertElementAt( message, j );
							message=null;
							break;
						}
					}
					if ( message != null ) sorted.addElement( message );
				}
			}

			unsorted=sorted;
		}
		
		GenericMessage[] list=new GenericMessage[unsorted.size()];
		for (int i = 0; i < list.length; i++) {
			list[i]=(GenericMessage) unsorted.elementAt(i);
		}
		return list;
	}

	/**
	 * Returns the partner's username for a direct chat, or "#" plus the current group name for a
	 * group chat, or an empty string when no group is current.
	 */
	private String getTo() {
		if ( user != null ) return user.username;

		GroupDescriptor currentGroup=client.getCurrentGroup();
		return currentGroup == null
			? ""
			: "#"+currentGroup.getGroupName()
		;
	}

	private boolean isMy(GenericMessage message) {
		if ( !message.getType().equals( getMessageType() ) ) return false;
		
		if ( message.getType().equals( GROUP_CHAT_TYPE ) ) {
			return getTo().equals( message.getAttributes().getRecipients() );
		}
		else {
			// A direct message belongs here if its recipients string equals the partner's
			// username, or if the partner derived from the message has the same userId.
			if ( user.username.equals( message.getAttributes().getRecipients() ) ) return true;

			ClientDescriptor partner=getChatPartner( client, message );
			return partner == null
				? false
				: user.userId == partner.userId 
			;
		}
	}

	/**
	 * @return true if accepted
	 */
	public boolean onMessageCreatedOrChanged( GenericMessage message ) {
		if ( isMy( message ) ) {
			updateUnreadCount();
			return true;
		}
		return false;
	}

	private void updateUnreadCount() {
		GenericMessage[] messages=getMessages();
		unreadCount=0;
		for (int i = 0; i < messages.length; i++) {
			// Messages sent by this client's user never count as unread, even if their read flag
			// is unset.
			if ( messages[i].getSenderId() != client.getUserId() ) // only messages *from* others
				if ( !messages[i].isRead() ) unreadCount++;
		}
	}

	/**
	 * Submit a chat message to the server.
	 * @return the type handler's result, or an error message on failure
	 */
	public String submitMessage( String text ) {
		if ( typeHandler==null ) throw new IllegalStateException( "Call setTypeHandler() first" );
		GenericMessage m=typeHandler.newMessage( getMessageType().getSubType() );

		m.getAttributes().setRecipients( getTo() );

		// The text goes into part 1, and the recipients string is set first so the handler sees
		// the thread's addressee.
		GenericMessagePart part=m.addPart( 1 );
		try {
			part.setText( text );
		} catch (IOException e) {
			return Messages.getText("CHAT_ERROR_INTERNAL");
		}
		
		try {
			return typeHandler.submitMessage( m );
		} catch (IOException e) {
			return Messages.getText("CHAT_ERROR_CONNECTION_PROBLEM");
		} catch (InterruptedException e) {
			return Messages.getText("CHAT_ERROR_CONNECTION_PROBLEM");
		}
	}

	public void setRead() {
		if ( typeHandler == null ) throw new IllegalStateException( "Call setTypeHandler() first" );
		GenericMessage[] messages=getMessages();
		// Each message is marked through the handler, and the count is then recomputed from the
		// handler's state rather than set to zero directly.
		for ( GenericMessage m : messages ) {
			typeHandler.setMessageRead( m );
		}
		updateUnreadCount();
	}

	public boolean isGroupChat() {
		return user==null;
	}

	public boolean match(ClientDescriptor user) {
		// The parameter shadows the field; a group chat never matches, and a direct chat matches
		// by userId alone.
		return isGroupChat()
			? false
			: user.userId == this.user.userId
		;
	}

}
