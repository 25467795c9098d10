/*
 * Shows the user's own groups or group search results in a list, and lets the user search, create,
 * join, leave, delete, inspect and configure groups. It also answers group invites and join
 * requests through dialogs. Layout and button listeners are wired in onCreateNoService, while the
 * adapter and the controller listener are attached in onCreateService only once the service
 * supplies a GroupListController. Typing in the search field schedules a search on a single-thread
 * executor, and results come back through searchCallback and reach the adapter on the UI thread.
 * After most group operations, updateListView refreshes the list from either the user's groups or
 * a repeated search, depending on currentSearchString.
 */
package com.elvirix.awesome.android.gui.groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTServiceActivity;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * activity for handling groups
 */
public class GroupsActivity extends PTTServiceActivity {

	// intent extras
	public static String INTENT_EXTRA_GROUPID = "groupId";
	/**
	 * These keys carry a group's id, moderation flags and type to GroupsPreferences and are read
	 * back from its result in onActivityResult.
	 */
	public static String INTENT_EXTRA_TEXTMODERATED = "textmoderated";
	public static String INTENT_EXTRA_VOICEMODERATED = "voicemoderated";
	public static String INTENT_EXTRA_POSITIONMODERATED = "positionmoderated";
	public static String INTENT_EXTRA_MODE = "mode";

	// general
	private final String TAG = GroupsActivity.class.getName();
	/**
	 * Set in onCreateService; if the service returns none, no adapter or controller listener is
	 * ever attached.
	 */
	private GroupListController groupListController = null;

	// delayed search for group names
	private ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor();
	/**
	 * Pending delayed search, cancelled and replaced on every text change so only the last change
	 * within 1000 ms leads to a search.
	 */
	private ScheduledFuture<?> updateHandler = null;
	/**
	 * Pending keyboard hide, cancelled and rescheduled on every text change.
	 */
	private ScheduledFuture<?> hideKeyboardHandler = null;
	private GroupsAdapter adapter = null;
	private ElvirixTabActivity parent = null;
	private Resources res = null;
	/**
	 * Trimmed text of the last search that actually ran; an empty value makes updateListView show
	 * the user's own groups instead of search results.
	 */
	private String currentSearchString = "";
	/**
	 * Created with the activity on the main thread; controller callbacks post dialogs and list
	 * updates through it.
	 */
	private Handler mHandler = new Handler();
	private Context context = null;

	/**
	 * Returns the hosting parent activity, cached on first call, so dialogs and the adapter are
	 * built on the host rather than on this embedded activity.
	 */
	private Context getContext(){
		if (context == null) {
			context = getParent();
		}
		return context;
	}

	@Override
	public void onCreateNoService() {
		setContentView(R.layout.groups);
		// The cast requires the host to be an ElvirixTabActivity, whose tab 0 title shows the
		// active group's name.
		parent = (ElvirixTabActivity) getParent();
		TextView tv = (TextView) findViewById(R.id.groupFindname);
		// Every edit of the search field goes through textWatcher, which schedules the delayed
		// search and keyboard hide.
		tv.addTextChangedListener(textWatcher);
		res = getResources();

		// Create group button
		((Button) findViewById(R.id.groupButton))
				.setOnClickListener(createButtonListener);
	}

	@Override
	public void onCreateService() {
		groupListController = getService().getGroupListController();
		if (groupListController != null) {
			groupListController.addListener(groupListListener);
			// Tab 0 shows the active group's name, or the no-group text when no group is active.
			MyGroup curGroup = groupListController.getCurrentMyGroup();
			if (curGroup != null)
				parent.setTabTitle(curGroup.group.getGroupName(), 0);
			else
				parent.setTabTitle(res.getString(R.string.group_no_group), 0);

			ListView listView = (ListView) findViewById(R.id.groupsResults);
			// The adapter starts out filled with the user's own groups from the controller.
			adapter = new GroupsAdapter(this.getContext(), groupListController);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(listItemClickListener);
		}
	}

	@Override
	protected void onDestroy() {
		// shutdownNow cancels any pending search or keyboard-hide task so none runs after the
		// activity is gone.
		executor.shutdownNow();
		if (groupListController != null)
			groupListController.removeListner(groupListListener);
		super.onDestroy();
	}

	/**
	 * single list item listener, has all dialogs and behavior
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The options act on the group clicked here, even if the list changes while the dialog
			// is open.
			final GroupDescriptor group = (GroupDescriptor) adapter.getItem(position);

			// Join, leave and details are always offered as items 0 to 2; settings and delete are
			// appended as 3 and 4 only for the owner, so item indexes match the switch cases
			// below.
			ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();
			itemsList.add(res.getString(R.string.groups_option_join));
			itemsList.add(res.getString(R.string.groups_option_leave));
			itemsList.add(res.getString(R.string.groups_option_details));

			// This to manage that the current user has to be owner of this group in order to show settings
			MyGroup myGroup = groupListController
					.getMyGroup(group.getGroupId());

			// Ownership is only known for groups in the user's own list, so a search result for a
			// group the user is not in never gets settings or delete.
			if (myGroup != null
					&& myGroup.group.getOwnerId() == getService().getClient()
							.getUserId()) {
				itemsList.add(res.getString(R.string.groups_option_settings));
				itemsList.add(res.getString(R.string.groups_option_delete));
			}

			final CharSequence[] items = itemsList
					.toArray(new CharSequence[itemsList.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(res.getString(R.string.groups_option_text));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// compare which option
					switch (item) {
					// join
					case 0:
						// No callback is passed; the tab title and tab switch come from
						// onActiveGroupSwitched in groupListListener.
						groupListController.switchGroup(group.getGroupId(),
								null);
						break;
					// leave
					case 1:
						// The list is refreshed only when the controller answers; onRequestFailed
						// does nothing.
						groupListController.leaveGroup(group.getGroupId(),
								new UpdateMyGroupCallback() {
									@Override
									public void onUpdateMyGroupResponse(
											int result) {
										updateListView();
									}

									@Override
									public void onRequestFailed(int requestId,
											int errorCode, String errorDetails) {
									}
								});
						break;
					// details
					case 2:
						showGroupDetails(group);
						break;
					// settings
					case 3:
						// Request code 0 routes the preferences result to onActivityResult, which
						// applies the returned settings to this group.
						Intent intent = new Intent(getContext(),
								GroupsPreferences.class);
						intent.putExtra(INTENT_EXTRA_GROUPID,
								group.getGroupId());
						intent.putExtra(INTENT_EXTRA_VOICEMODERATED,
								group.isVoiceModerated());
						intent.putExtra(INTENT_EXTRA_TEXTMODERATED,
								group.isTextModerated());
						intent.putExtra(INTENT_EXTRA_POSITIONMODERATED,
								group.isPositionModerated());
						intent.putExtra(INTENT_EXTRA_MODE, group.getType());
						startActivityForResult(intent, 0);
						break;
					// delete
					case 4:
						deleteGroup(group);
						break;
					default:

					}
				}
			});
			AlertDialog groupOptions = builder.create();
			groupOptions.show();
		}

	};

	/**
	 * click handler for group creation
	 */
	private View.OnClickListener createButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The search field text doubles as the new group's name; an empty or whitespace-only
			// name does nothing.
			final String groupName = ((TextView) findViewById(R.id.groupFindname))
					.getText().toString().trim();
			if (groupName.length() == 0)
				return;
			AlertDialog.Builder createGroupDialog = new AlertDialog.Builder(getContext());
			createGroupDialog.setMessage(res
					.getString(R.string.groups_confirm_create)
					+ " "
					+ groupName
					+ " ?");
			createGroupDialog.setPositiveButton(
					res.getString(R.string.button_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The new group is named after the text in the search field. It is created
							// with ids 0 and 0.
							GroupDescriptor group = new GroupDescriptor(0, 0,
									groupName);
							groupListController.createNewGroup(group,
									new UpdateGroupCallback() {
										@Override
										public void onUpdateGroupResponse(
												int result) {
											// Only result 0 acts: the new group is looked up by
											// name in the user's groups, made active and shown as
											// the tab 0 title, then the list is refreshed.
											switch (result) {
											case 0:
												MyGroup created = groupListController
														.getMyGroup(groupName);
												if (created != null) {
													groupListController
															.switchGroup(created.group.getGroupId(),
																	null);
													parent.setTabTitle(
															groupName, 0);
												}
												updateListView();
												break;
											default:
												break;
											}
										}

										@Override
										public void onRequestFailed(
												int requestId, int errorCode,
												String errorDetails) {
										}
									});
						}
					});
			createGroupDialog.setNegativeButton(
					res.getString(R.string.button_no), null);
			createGroupDialog.show();
		}
	};

	/**
	 * Asks for confirmation and deletes the group, but only when the current user owns it;
	 * otherwise the call has no effect.
	 */
	private void deleteGroup(final GroupDescriptor group) {

		MyGroup myGroup = groupListController.getMyGroup(group.getGroupId());

		// only the owner of this group may delete it
		if (myGroup != null
				&& myGroup.group != null
				&& getService().getClient().getUserId() == myGroup.group
						.getOwnerId()) {
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this.getContext());
			confirmDialog.setMessage(res
					.getString(R.string.groups_confirm_delete)
					+ " "
					+ group.getGroupName() + "?");
			confirmDialog.setNegativeButton(res.getString(R.string.button_no),
					null);
			confirmDialog
					.setPositiveButton(res.getString(R.string.button_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									groupListController.deleteGroup(
											group.getGroupId(),
											new UpdateGroupCallback() {
												@Override
												public void onUpdateGroupResponse(
														int result) {
													updateListView();
												}

												@Override
												public void onRequestFailed(
														int requestId,
														int errorCode,
														String errorDetails) {
												}
											});

									// This check runs right after the delete request is sent, not
									// in its callback; if the deleted group is the active one, the
									// user is switched to no group and the tab title reset once
									// that switch succeeds.
									MyGroup current = groupListController
											.getCurrentMyGroup();
									if (current != null
											&& current.group.getGroupId() == group
													.getGroupId()) {
										groupListController
												.switchToNullGroup(new SwitchGroupCallback() {
													@Override
													public void onGroupSwitchResponse(
															boolean success) {
														if (success) {
															parent.setTabTitle(
																	res.getString(R.string.group_no_group),
																	0);
															updateListView();
														}
													}

													@Override
													public void onRequestFailed(
															int requestId,
															int errorCode,
															String errorDetails) {
													}

												});
									}
								}
							});
			confirmDialog.show();
		}

	}

	/**
	 * call backs group list controller
	 */
	private GroupListListener groupListListener = new GroupListListener() {

		// Puts the newly active group's name on tab 0 and brings that tab to the front.
		public void onActiveGroupSwitched(GroupDescriptor activeGroup) {
			parent.setTabTitle(activeGroup.getGroupName(), 0);
			parent.switchTab(0);
		}

		public void onGroupChanged(GroupDescriptor group) {
		}

		public void onGroupInvite(final MyGroup group) {
			MyGroup current = groupListController.getCurrentMyGroup();
			// Invites for the group that is already active are ignored; any other invite gets a
			// yes/no dialog posted to the main thread.
			if (current == null || current.group.getGroupId() != group.group
					.getGroupId()) {
				// popup for group invites
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder confirmBox = new AlertDialog.Builder(getContext());
						confirmBox.setTitle(String.format(
								res.getString(R.string.group_invite_title),
								group.group.getGroupName()));
						confirmBox.setMessage(String.format(
								res.getString(R.string.group_invite_text),
								group.group.getGroupName()));
						confirmBox.setNegativeButton(
								res.getString(R.string.button_no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										groupListController.rejectGroupInvite(
												group.group.getGroupId(), null);
									}
								});
						confirmBox.setPositiveButton(
								res.getString(R.string.button_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Accepting switches to the group first and then accepts
										// the invite, both without callbacks.
										groupListController.switchGroup(
												group.group.getGroupId(), null);
										groupListController.acceptGroupInvite(
												group.group.getGroupId(), null);
									}
								});
						// isFinishing keeps the dialog from being shown for an activity that is
						// closing.
						if (!isFinishing())
							confirmBox.show();
					}
				});
			}
		}

		public void onGroupListUpdate(GroupDescriptor[] groups) {
		}

		public void onGroupOnlineUsersChaged(GroupDescriptor group) {
			// Refreshing here keeps the online member counts shown in each row current.
			updateListView();
		}

		public void onMyGroupsChanged(Vector myGroups) {
		}

		public void onRequestNotification(final MyRequest request,
				final MyGroup group) {
			// The dialog is not cancelable, so it closes only through accept or deny, each of
			// which forwards the request to the controller.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(String.format(
							res.getString(R.string.group_join_request_message),
							request.client.username, group.group.getGroupName()));
					builder.setCancelable(false);
					builder.setPositiveButton(
							res.getString(R.string.button_accept),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									groupListController.acceptRequest(request,
											null);
								}
							});
					builder.setNegativeButton(
							res.getString(R.string.button_deny),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									groupListController.rejectRequest(request,
											null);
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}

		public void onRequestNotificationCancelled(MyRequest request,
				MyGroup group) {
		}
	};

	/**
	 * search string has changed listener
	 */
	TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable searchString) {
			// Cancelling both pending tasks restarts the delays on each change; for example,
			// typing three letters 300 ms apart runs one search about 1000 ms after the third
			// letter.
			if (updateHandler != null)
				updateHandler.cancel(true);
			
			if (hideKeyboardHandler != null)
				hideKeyboardHandler.cancel(true);

			// Clearing the field shows the user's own groups at once, with no delayed search.
			if (searchString.length() == 0) {
				if (adapter != null) {
					adapter.setMyGroupData(groupListController.getMyGroups());
					adapter.notifyDataSetChanged();
				}
				currentSearchString = "";
			} else {
				Runnable doUpdate = new Runnable() {
					@Override
					public void run() {
						// currentSearchString changes only when a delayed search actually runs,
						// trimmed. Until then, updateListView uses the previous value.
						currentSearchString = searchString.toString().trim();
						groupListController.searchGroups(currentSearchString,
								false, searchCallback);
					}
				};
				// The search runs on the executor thread and its results arrive through
				// searchCallback.
				updateHandler = executor.schedule(doUpdate, 1000, TimeUnit.MILLISECONDS);
			}

			// Hide the keyboard 2500 ms after the last change of the search string
			Runnable hideKeyboard = new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					EditText et = (EditText) findViewById(R.id.groupFindname);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}
			};

			hideKeyboardHandler = executor.schedule(hideKeyboard, 2500,
					TimeUnit.MILLISECONDS);
		}
	};

	/**
	 * search callback for group search
	 */
	SearchGroupCallback searchCallback = new SearchGroupCallback() {

		public void onResult(final SearchGroupResultDescriptor[] searchResult) {
			runOnUiThread(new Runnable() {

				public void run() {
					// The create button is disabled only when the first result's name equals the
					// searched text ignoring case, e.g. searching "team" with first result "Team";
					// with no results it stays enabled.
					boolean enabled = (searchResult.length == 0 || !searchResult[0].group.getGroupName()
							.equalsIgnoreCase(currentSearchString));
					((Button) findViewById(R.id.groupButton)).setEnabled(enabled);
				}
			});
			
			// The adapter's list is replaced and the change notified on the UI thread.
			final Vector<GroupDescriptor> v = new Vector<GroupDescriptor>();
			// Search results are unwrapped to their group descriptors because the adapter's data
			// holds descriptors.
			for (SearchGroupResultDescriptor sgrd : searchResult) {
				v.add(sgrd.group);
			}
			runOnUiThread(new Runnable() {

				public void run() {
					adapter.setData(v);
					adapter.notifyDataSetChanged();
				}
			});

		}

		public void onRequestFailed(int requestId, int errorCode,
				String errorDetails) {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		if (result != null && requestCode == 0) {
			// A missing id yields -1 and nothing changes; otherwise the descriptor from the user's
			// list is changed in place, with absent flags read as false and an absent type as 0,
			// then sent to the controller.
			int groupId = result.getIntExtra(INTENT_EXTRA_GROUPID, -1);
			if (groupId != -1) {
				GroupDescriptor desc = groupListController.getMyGroup(groupId).group;
				desc.setVoiceModerated(result.getBooleanExtra(
						INTENT_EXTRA_VOICEMODERATED, false));
				desc.setTextModerated(result.getBooleanExtra(
						INTENT_EXTRA_TEXTMODERATED, false));
				desc.setPositionModerated(result.getBooleanExtra(
						INTENT_EXTRA_POSITIONMODERATED, false));
				desc.setType(result.getIntExtra(INTENT_EXTRA_MODE, 0));
				groupListController.updateGroup(desc, null);
			}
		}
	}

	/** 
	 * displays a popup with detailed information about the group
	 */
	private void showGroupDetails(final GroupDescriptor mGroup) {
		AlertDialog.Builder details = new AlertDialog.Builder(getContext());
		StringBuilder detailsMsg = new StringBuilder("");

		// name 
		detailsMsg.append("\n" + res.getString(R.string.group_details_group)
				+ mGroup.getGroupName());

		// mode 
		String[] type = res.getStringArray(R.array.mode_array);
		// The group type indexes mode_array directly, so it must lie within that array's range.
		detailsMsg.append("\n" + res.getString(R.string.group_prefs_mode)
				+ ": " + type[mGroup.type]);

		// status
		MyGroup g = groupListController.getMyGroup(mGroup.getGroupId());
		// Groups outside the user's list get the notimpl status text; groups in it are marked
		// owner or none by comparing owner id with the user id.
		if (g != null && g.group != null) {
			// check if we own the group
			if (getService().getClient().getUserId() == g.group.getOwnerId()) {
				detailsMsg
						.append("\n"
								+ res.getString(R.string.group_details_status_owner));
			} else {
				detailsMsg
						.append("\n"
								+ res.getString(R.string.group_details_status_none));
			}
		} else {
			detailsMsg.append("\n"
					+ res.getString(R.string.group_details_status_notimpl));
		}

		// moderations
		try {
			if (mGroup.isVoiceModerated()) {
				detailsMsg.append("\n"
						+ res.getString(R.string.group_prefs_voice));
			}
			if (mGroup.isTextModerated()) {
				detailsMsg.append("\n" + res.getString(R.string.group_prefs_text));
			}
			if (mGroup.isPositionModerated()) {
				detailsMsg.append("\n"
						+ res.getString(R.string.group_prefs_position));
			}
		} catch (Exception e) {
		}

		details.setMessage(detailsMsg.toString());
		details.setNeutralButton(res.getString(R.string.button_ok), null);
		details.show();
	}

	private void updateListView() {
		// With no active search, the user's groups are read now and posted to the main thread for
		// the adapter, since callers include controller callbacks; otherwise the last search is
		// rerun and searchCallback updates the list.
		if (currentSearchString.trim().equalsIgnoreCase("")) {
			final Vector myGroups = groupListController.getMyGroups();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					adapter.setMyGroupData(myGroups);
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			groupListController.searchGroups(currentSearchString, false,
					searchCallback);
		}
	}
}
