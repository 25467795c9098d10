package de.zaldevex.telco.voip.api.messaging;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class Workflow {
	protected GenericMessage message;
	private static final String[] emptyAnswers = new String[0];
	private String[] answerIds = null;
	private String[] answerTexts = null;

	public Workflow(GenericMessage message) {
		this.message = message;
	}

	/** Get the message upon which this workflow is built. */
	public GenericMessage getMessage() {
		return message;
	}

	/** Get the message root id. */
	public int getRootId() {
		return message.getRootId();
	}

	/** Get the message id. */
	public int getMessageId() {
		return message.getMessageId();
	}

	/** Get the sender alias. */
	public String getFrom() {
		return message.getSenderAlias();
	}

	/** Get the message recipients. */
	public String getTo() {
		return message.getAttributes().getRecipients();
	}

	public String getTypeName() {
		return message.getAttributes().getTextParam(10);
	}

	/** Get the workflow/message title. */
	public String getSubject() {
		return message.getAttributes().getTextParam(1);
	}

	/** Get the date where this message was created. */
	public Date getCreatedDate() {
		return message.getAttributes().getDateParam(2);
	}

	/** Get the date where this message was last modified. */
	public Date getLastChangedDate() {
		return message.getAttributes().getDateParam(3);
	}

	/** Get the text part of this message. */
	public String getBodyText() {
		try {
			// Part 1 holds the body text. A missing part gives "", and a read error is returned as
			// text instead of thrown.
			GenericMessagePart txt = message.getPart(1);
			return (txt == null) ? "" : txt.getText();
		} catch (IOException x) {
			return "Error: " + x.getMessage();
		}
	}

	/** Sort by <localcdate desc,rootId desc,messageId desc> */
	public int compareTo(Workflow o) {
		// Newest local creation date comes first. On equal dates the higher rootId comes first,
		// then the higher messageId. For example, root 7 sorts before root 5.
		if (this == o) return 0;
		Date cd = message.getLocalCreatedDate();
		Date od = o.message.getLocalCreatedDate();
		if (cd.getTime() < od.getTime()) {
			return 1;
		} else if (cd.getTime() > od.getTime()) {
			return -1;
		} else if (getRootId() < o.getRootId()) {
			return 1;
		} else if (getRootId() > o.getRootId()) {
			return -1;
		} else if (getMessageId() < o.getMessageId()) {
			return 1;
		} else if (getMessageId() > o.getMessageId()) {
			return -1;
		}
		return 0;
	}

	/** Returns the array of answer IDs. */
	public String[] getAnswerIds() {
		parseAnswers();
		return answerIds;
	}

	/** Parses the "id,text;id,text" answer table of the message once. */
	private void parseAnswers() {
		// Parsed once and cached, so later changes to attribute 11 are not seen. For example,
		// "y,Yes;n,No" gives ids [y, n] and texts [Yes, No]. The last text needs no ';', and a
		// trailing segment without ',' ends parsing.
		if (answerIds == null) {
			String ans = message.getAttributes().getTextParam(11);
			// Without an answer table the ids are an empty array, not null.
			if (ans == null) {
				answerIds = emptyAnswers;
				return;
			}
			Vector answers = new Vector();
			Vector answerids = new Vector();
			int pos = 0;
			while (pos < ans.length()) {
				int newpos = ans.indexOf(',', pos);
				if (newpos == -1) break;
				String aid = ans.substring(pos, newpos);
				newpos++;
				pos = ans.indexOf(';', newpos);
				if (pos == -1) pos = ans.length();
				String aa = ans.substring(newpos, pos);
				pos++;
				answerids.addElement(aid);
				answers.addElement(aa);
			}
			answerIds = new String[answerids.size()];
			answerTexts = new String[answers.size()];
			for (int i = 0; i < answerids.size(); i++) {
				answerIds[i] = answerids.elementAt(i).toString();
				answerTexts[i] = answers.elementAt(i).toString();
			}
		}
	}

	/**
	 * Get the answer text at the given index of this message's answer table.
	 */
	public String getAnswerText(int answerId) {
		parseAnswers();
		// The argument is a position in the parsed table, not an answer id; an index outside it
		// throws.
		return answerTexts[answerId];
	}

	/**
	 * Get the text string from the answerId of this message.
	 * @return null if answerId is not found in the workflow
	 */
	public String getAnswerText(String answerId) {
		parseAnswers();
		for (int i = 0; i < answerIds.length; i++) {
			if (answerIds[i].equals(answerId)) {
				return answerTexts[i];
			}
		}
		return null;
	}

	/**
	 * <p>Sets the user's answer of this recipient.</p>
	 * <p>Performs no action if user is not a recipient.</p>
	 */
	public void setAnswer(int userId, String value) {
		GenericMessageRecipientInfo ri = message.findRecipient(userId);
		if (ri != null) {
			// The answer is stored as text parameter 12 of the recipient's own info.
			ri.setTextParam(12, value);
		}
	}

	/**
	 * <p>Gets the user's answer for this message.</p>
	 * @return null if not set or if user is not a recipient of this workflow.
	 */
	public String getAnswer(int userId) {
		GenericMessageRecipientInfo ri = message.findRecipient(userId);
		return (ri == null) ? null : ri.getTextParam(12);
	}
}
