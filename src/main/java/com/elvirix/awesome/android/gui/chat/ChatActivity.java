/*
 * Displays one conversation inside the chat tab group and sends new text to it. onCreateService
 * reads the timestamp preference and registers this activity as listener on both the direct and
 * the group chat handlers. It then picks its Chat from the parent group's ChatAdapter, using the
 * "activeChat" position passed in the intent. Incoming or changed messages arrive through
 * onMessageCreatedOrChanged, which renders them on the UI thread, and typed text is sent through
 * SendMessageTask off the UI thread. The isActive flag is set in onResume and cleared by the
 * group's back(), and messages are only rendered while it is true.
 */
package com.elvirix.awesome.android.gui.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTServiceActivity;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;

import java.util.ArrayList;

public class ChatActivity extends PTTServiceActivity implements
		GenericMessageListener {

	private final String TAG = ChatActivity.class.getName();

	/**
	 * Rows of the visible conversation, one formatted message line per row.
	 */
	private ArrayAdapter<String> mConversation = null;
	private ListView mConversationView = null;
	private Chat activeChat = null;
	private GenericMessageTypeHandler privateMessageController = null;
	private GenericMessageTypeHandler groupMessageController = null;
	private EditText inputForm = null;
	private boolean isActive = false;
	/**
	 * Read once from shared preferences in onCreateService; when true, each line is prefixed with
	 * the formatted creation date in brackets.
	 */
	private boolean showTimestamp = false;
	/**
	 * Root id of the newest message shown so far; messages whose root id is not greater are
	 * ignored, which keeps repeats and changes of already shown messages out of the list.
	 */
	private int lastRootId = 0;

	/**
	 * Holds the newest unread message from someone else, in red, apart from the list; its text is
	 * moved into the list when the next message is shown.
	 */
	private TextView lastMessage = null;

	@Override
	public void onCreateNoService() {
		setContentView(R.layout.chat_view);
	}

	@Override
	protected void onDestroy() {
		// The handlers are only set in onCreateService, so they may still be null here; removing
		// the listener stops callbacks into a destroyed activity.
		if (privateMessageController != null) {
			privateMessageController.removeListener(this);
		}
		if (groupMessageController != null) {
			groupMessageController.removeListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onCreateService() {
		this.showTimestamp = this.getSharedPreferences("elvirix",
				MODE_PRIVATE).getBoolean("pref_timestamps", false);

		mConversationView = (ListView) findViewById(R.id.ChatListView);
		mConversation = new ArrayAdapter<String>(this, R.layout.my_gallery_item,
				new ArrayList<String>());
		mConversationView.setAdapter(mConversation);
		this.privateMessageController = getService().getMessageTypeHandler(
				PTTMessageConstants.DIRECT_CHAT_TYPE);
		this.groupMessageController = getService().getMessageTypeHandler(
				PTTMessageConstants.GROUP_CHAT_TYPE);
		this.privateMessageController.addListener(this);
		this.groupMessageController.addListener(this);
		lastMessage = (TextView) findViewById(R.id.ChatLastMessage);
		// The intent extra is the row position in the shared ChatAdapter, where 0 is the group
		// chat; this relies on the list activity having set the adapter on the parent group first.
		this.activeChat = (Chat) ((ChatActivityGroup)this.getParent()).getChatAdapter().getItem(
				this.getIntent().getIntExtra("activeChat", -1));
		initChatWindow();
		Button okay = (Button) findViewById(R.id.ChatViewButtonOkay);
		okay.setOnClickListener(sendButton);
		inputForm = (EditText) findViewById(R.id.ChatViewInput);
		inputForm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		inputForm.setOnKeyListener(keyListener);
	}

	/**
	 * Refills the list from the chat's history, but only once onResume has marked the activity
	 * active.
	 */
	private void initChatWindow() {
		if (this.activeChat != null && this.isActive) {
			mConversation.clear();
			GenericMessage[] list = this.activeChat.getMessages();
			// show the last 20 messages
			int start = list.length - 20;
			if (start < 0) {
				start = 0;
			}
			for (int i = start; i < list.length; i++) {
				// Replayed as not own actions, so a stored unread message ends up in the red
				// lastMessage line rather than in the list.
				this.onMessageCreatedOrChanged(list[i], false);
			}
			// Asks the tab activity to refresh its chat tab once the history has been rendered.
			ElvirixTabActivity.getInstance().updateChatTab();
		}
	}
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		public boolean onKey(final View v, final int keyCode,
				final KeyEvent event) {
			boolean handled = false;
			// Only the key-down half is acted on, so one Enter press sends once; returning true
			// for Enter consumes the key so the field does not handle it itself.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					sendButton.onClick(null);
				handled = true;
			}
		}
		return handled;
	}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back inside the group pops the group's view stack instead of finishing this
			// activity.
			ChatActivityGroup.group.back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onControllerLoadOrReset() {
	}

	@Override
	public void onMessageCreatedOrChanged(final GenericMessage message,
			boolean ownAction) {
		final Boolean isRead = message.isRead();

		// The chat itself decides whether the message belongs to it, and nothing is rendered while
		// the activity is inactive.
		if (isActive && this.activeChat != null && this.activeChat.onMessageCreatedOrChanged(message)) {
			// Example: with lastRootId 6, a message with root id 6 is skipped and one with 7 is
			// shown, after which lastRootId becomes 7.
			if (this.lastRootId < message.getRootId()) {
				// Rendering is posted to the UI thread because the views may only be changed
				// there.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Before a new line is shown, the text still held in lastMessage is
							// appended to the list so it is not lost.
							if (!lastMessage.getText().toString()
									.equalsIgnoreCase("")) {
								mConversation.add(lastMessage.getText()
										.toString());
							}
							// Unread messages from others go to the red line; own and already read
							// messages go straight into the list.
							if (!ownAction && !isRead) {
								lastMessage.setVisibility(View.VISIBLE);
								lastMessage.setTextColor(Color.RED);
								if (showTimestamp) {
									lastMessage.setText("["
											+ MessageUtils
													.getFormattedDate(message
															.getCreationDate())
											+ "] "
											+ message.getSenderAlias()
											+ ": "
											+ message.getTextBody().getText());
								} else {
									lastMessage
											.setText(message.getSenderAlias()
													+ ": "
													+ message.getTextBody()
															.getText());
								}
							} else {
								lastMessage.setVisibility(View.GONE);
								if (showTimestamp) {
									mConversation
											.add("["
													+ MessageUtils
															.getFormattedDate(message
																	.getCreationDate())
													+ "] "
													+ message.getSenderAlias()
													+ ": "
													+ message.getTextBody()
															.getText());
								} else {
									mConversation.add(message.getSenderAlias()
											+ ": "
											+ message.getTextBody().getText());
								}
							}
						} catch (Exception e) {
							// Rendering failures are only logged so one bad message does not break
							// the UI thread.
							Log.e(TAG, "error " + e);
						}
					}
				});
				// The message is marked read and lastRootId is advanced right away, before the
				// posted Runnable has run.
				this.privateMessageController.setMessageRead(message);
				this.lastRootId = message.getRootId();
			}
		}
	}

	@Override
	public void onMessageDeleted(GenericMessage message, boolean ownAction) {
	}

	private View.OnClickListener sendButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ChatActivity.this.activeChat != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputForm.getWindowToken(), 0);

				// Example: "  hi  " is sent as "hi", while input of only spaces becomes empty and
				// sends nothing, though the field is still cleared.
				String msg = inputForm.getText().toString().trim();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						inputForm.setText("");
					}
				});
				if (msg.length() > 0) {
					new SendMessageTask().execute(msg);
				}
			}
		}
	};

	/**
	 * Called by the group's back() so a chat screen that is no longer shown stops rendering
	 * incoming messages.
	 */
	public void setInactive() {
		this.isActive = false;
	}

	protected void onResume() {
		super.onResume();
		this.isActive = true;
	}

	/**
	 * Sends one message off the UI thread; the Okay button stays disabled from onPreExecute until
	 * onPostExecute so a second send cannot start meanwhile.
	 */
	private class SendMessageTask extends AsyncTask<String, Void, Boolean> {

		private final String TAG = SendMessageTask.class.getName();

		/** Why the message was not sent, shown after the task. */
		private String error = null;

		@Override
		protected void onPreExecute() {
			((Button) findViewById(R.id.ChatViewButtonOkay)).setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... msg) {
			String err = null;
			try {
				// submitMessage returns null on success and an error text otherwise; that text and
				// any exception both end in error and a false result.
				err = ChatActivity.this.activeChat.submitMessage(msg[0]);
			} catch (Exception e) {
				Log.e(this.TAG, "unhandled Exception " + e);
				error = e.toString();
				return false;
			}

			if (err != null) {
				Log.e(this.TAG, "sending error: " + err);
				error = err;
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			((Button) findViewById(R.id.ChatViewButtonOkay)).setEnabled(true);
			// On failure the stored error is shown as a long toast.
			if (!result)
				Toast.makeText(ChatActivity.this, error, Toast.LENGTH_LONG).show();
		}

	}

}
