/*
 * Shows one conversation with another member and lets the user send text or gallery photos, delete
 * or report the conversation, and block or befriend the member. onCreate runs initViews, which
 * reads the partner's details from the Message in the "message" Intent extra, fills the title,
 * checks the chat and price status through ChatStore, and wires the list adapter. Outgoing texts
 * and photos become Message objects passed to ChatStore.sendMessageAsync, and every result comes
 * back through the shared sendCallback. RefreshHandler reschedules itself while the screen is
 * resumed, and onResume and onPause set and clear UserAccount's nickname. onResume reads
 * consultYn, so initViews must have filled it first.
 */
package kr.co.dratavik.app.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.message.model.Message;

import org.json.JSONObject;

import config.AppConfig;
import app.chat.ChatStore;
import app.chat.FriendManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import app.utils.CommonUtils;
import app.utils.FilePathUtils;
import app.utils.ImageUtils;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import text.StringUtils;
import network.HttpRequest;
import network.PayloadCipher;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import adapter.MessageListAdapter;
import app.model.ApiResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MessageActivity extends Activity {

	/**
	 * The only request this class builds itself is the report in showReportDialog, and it is sent
	 * to this address.
	 */
	private final String baseUrl = "https://app.notechat.example/";
	
	/**
	 * Alias for this activity, used for dialogs, toasts, ChatStore calls and the image loader.
	 */
	private final Context context = this;
	
	//--- 대화 정보
	private int chatIdx = -1;
	private String userId;
	private String userName;
	private String userSex;
	private int userBirthYear;
	private String userPhotoYn;
	private String userDistance;
	private boolean isOnline = false;
	/**
	 * Read from the extra, but initViews overwrites it with "Y" before handing it to the adapter.
	 */
	private String displayMode = "N";
	private String lastNote = "";
	/**
	 * "Y" turns on the price lookup in loadPriceInfo and the "|consultMessage" suffix in onResume;
	 * it and consultIdx are passed with every ChatStore call.
	 */
	private String consultYn;
	private int consultIdx;
	
	//--- 톡방 정보 UI
	private LinearLayout titleLayout;
	private TextView profileText;
	private TextView friendText;
	private Button actionButton;
	private ImageButton menuButton;
	private TextView priceText;
	
	//--- 대화 리스트뷰 관련
	private ListView chatList;
	private DisplayImageOptions displayOptions;
	private MessageListAdapter chatAdapter;
	private ImageLoader imageLoader;
	
	//--- 대화 하단 UI
	private LinearLayout closedLayout;
	private TextView closedText;
	
	private LinearLayout inputLayout;
	private Button moreButton;
	private EditText inputEdit;
	private Button sendBtn;
	
	//--- 내부 객체
	private FriendManager contactManager;
	
	//---------------------------------------------------------------
	// 화면 초기화
	//---------------------------------------------------------------
	private void initViews() {
		// Used by updateTitle and showActionDialog to read and change the friend or block status
		// of userId.
		contactManager = FriendManager.getInstance(context);
		
		//-- 타이틀 UI
		titleLayout = (LinearLayout)findViewById(R.id.titleLL);
		profileText = (TextView)findViewById(R.id.profileTv);
		friendText = (TextView)findViewById(R.id.friendTv);
		actionButton = (Button)findViewById(R.id.actionBtn);
		menuButton = (ImageButton)findViewById(R.id.menu_ib);
		priceText = (TextView)findViewById(R.id.message_price_tv);
		
		//--- 대화 영역
		chatList = (ListView)findViewById(R.id.chatLv);
		
		closedLayout = (LinearLayout)findViewById(R.id.close_ll);
		closedText = (TextView)findViewById(R.id.close_msg_tv);
		
		inputLayout = (LinearLayout)findViewById(R.id.input_ll);
		
		moreButton = (Button)findViewById(R.id.menuBtn);
		inputEdit = (EditText)findViewById(R.id.inputEt);
		sendBtn = (Button)findViewById(R.id.sendBtn);
		
		
		// Tapping the title bar simply closes the screen.
		titleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MessageActivity.this.finish();
			}
		});
		
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				(new AlertDialog.Builder(MessageActivity.this.context))
						.setTitle("삭제")
						.setMessage("쪽지를 삭제하시겠습니까?")
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The delete runs on a background task; its result message is
								// toasted and the activity finished when it completes.
								new AsyncTask<Void, Void, ApiResult>() {
									@Override
									protected ApiResult doInBackground(Void... voids) {
										return ChatStore.getInstance(context)
												.deleteChat(userId, consultYn, consultIdx, true);
									}
									
									@Override
									protected void onPostExecute(ApiResult apiResult) {
										Toast.makeText(context, apiResult.getMessage(), Toast.LENGTH_SHORT).show();
										MessageActivity.this.finish();
									}
								}.execute(null, null, null);
								
								// The activity is finished as soon as the task is started, so the
								// screen closes without waiting; onPostExecute still shows the
								// toast through the saved context.
								MessageActivity.this.finish();
							}
						})
						.setNegativeButton("취소", null).create().show();
				
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMenu(view);
			}
		});
		
		
		//-- 대화 하단 UI
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showActionDialog();
			}
		});
		
		// Focus goes to the input box so typing starts there without a tap.
		inputEdit.setFocusableInTouchMode(true);
		inputEdit.requestFocus();
		inputEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				// Enter on key-down reuses the send button's handler; returning false leaves the
				// key event unconsumed, so the EditText still receives it.
				if(i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					sendBtn.performClick();
				}
				return false;
			}
		});
		
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The emptiness check uses the trimmed text, the length check the untrimmed one.
				if(inputEdit.getText().toString().trim().length() == 0) {
					Toast.makeText(context, "메세지를 입력해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Example: 498 letters followed by 3 spaces is 501 characters here and is
				// rejected, although the trimmed text that would be sent has 498.
				if(inputEdit.getText().toString().length() > 500) {
					Toast.makeText(context, "메세지는 500자 까지 입력 가능합니다.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String note = inputEdit.getText().toString().trim();
				
				// The outgoing message carries the partner's id and profile fields with type
				// typeMine, so the adapter can place it on the user's side.
				Message m = new Message();
				m.setRoomId(chatIdx);
				m.setType(Message.typeMine);
				m.setSender(userId);
				m.setName(userName);
				m.setSex(userSex);
				m.setBirthYear(userBirthYear);
				m.setPhotoYn(userPhotoYn);
				m.setDistance(userDistance);
				m.setMsgType("text");
				m.setMsg(note);
				m.setConsultYn(consultYn);
				m.setConsultIdx(consultIdx);
				// Sending is asynchronous; progress and the result arrive at sendCallback.
				ChatStore.getInstance(context).sendMessageAsync(m, sendCallback);
				
				inputEdit.setText("");
				
				// Any pending refresh tick is dropped and a new one posted in 500 ms, after which
				// handleMessage keeps a 2000 ms cycle.
				refreshHandler.removeMessages(0);
				refreshHandler.sendEmptyMessageDelayed(0, 500);
			}
		});
		
		// A missing extra or any failure while reading it is caught, toasted and the activity
		// finished; finish() does not return early, so the rest of initViews still runs.
		Intent intent = this.getIntent();
		try {
			Message m = intent.getParcelableExtra("message");
			chatIdx = m.getRoomId();
			userId = m.getSender();
			userName = m.getName();
			userSex = m.getSex();
			userBirthYear = m.getBirthYear();
			userPhotoYn = m.getPhotoYn();
			userDistance = m.getDistance();
			consultYn = m.getConsultYn();
			consultIdx = m.getConsultIdx();
			isOnline = m.isOnline();
			displayMode = m.getDisplayMode();
			lastNote = m.getMsg();
			
			// A negative room id from the extra is resolved through ChatStore using the partner
			// and consult fields.
			if (chatIdx < 0) {
				chatIdx = ChatStore.getInstance(context).findChatIdx(userId,consultYn, consultIdx);
			}
			
			// These three read the fields just copied from the extra, so they must come after
			// them; an exception inside them also lands in the catch below.
			updateTitle();
			
			loadChatStatus();
			loadPriceInfo();
		} catch (Exception e) {
			Toast.makeText(context, "상대방 정보를 불러오는데 실패하였습니다.", Toast.LENGTH_SHORT).show();
			this.finish();
		}
		
		// The adapter gets the room id, its ListView and the refresh handler, so the periodic
		// ticks can reach it.
		chatAdapter = new MessageListAdapter(context);
		chatAdapter.setChatIdx(this.chatIdx);
		chatAdapter.setListView(chatList);
		chatList.setAdapter(chatAdapter);
		refreshHandler.setAdapter(chatAdapter);
		
		//-- 이미지 로더
		imageLoader = ImageLoader.getInstance();
		// The shared ImageLoader is initialised once, on first use.
		if (!imageLoader.isInited()) {
			CommonUtils.initImageLoader(this.context);
		}
		
		// Options used for photo uploads: exact scaling to the target size, disk caching only, no
		// placeholder image.
		displayOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(false)
				.showImageOnLoading(0)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(false)
				.build();
		
		// displayMode is forced to "Y" whatever the extra said.
		this.displayMode = "Y";
		// A profile photo URL is built only when userPhotoYn is "Y", as profileImgUrl followed by
		// userId; otherwise the adapter gets null.
		chatAdapter.setUserPhotoUrl("Y".equals(this.userPhotoYn) ? AppConfig.profileImgUrl + this.userId : null);
		chatAdapter.setDisplayMode(displayMode);
		chatAdapter.setLastNote(lastNote);
		chatAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Result code 60002 replaces the input bar with the closed layout, showing the server's
	 * message when it is non-empty; any other code shows the input bar.
	 */
	private void loadChatStatus() {
		ChatStore.loadChatLog(context, userId, consultYn, consultIdx, new ChatStore.ChatLogCallback() {
			@Override
			public void onChatLogResult(ApiResult result) {
				if (result.getCode() == 60002) {
					closedLayout.setVisibility(View.VISIBLE);
					inputLayout.setVisibility(View.GONE);
					
					if (!StringUtils.isEmpty(result.getMessage())) {
						closedText.setVisibility(View.VISIBLE);
						closedText.setText(result.getMessage());
					} else {
						closedText.setVisibility(View.GONE);
					}
				} else {
					closedLayout.setVisibility(View.GONE);
					inputLayout.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}
	
	/**
	 * Only consult chats query the price; code 50001 with a non-empty message makes the price text
	 * visible, and other results leave it as it is.
	 */
	private void loadPriceInfo() {
		if (consultYn.equals("Y")) {
			ChatStore.loadConsultInfo(context, userId, consultYn, consultIdx, new ChatStore.ConsultInfoCallback() {
				@Override
				public void onConsultInfoResult(ApiResult result) {
					if (result.getCode() == 50001) {
						if (result.getMessage() == null || result.getMessage().isEmpty()) {
							return;
						}
						
						priceText.setVisibility(View.VISIBLE);
						priceText.setText(result.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Name, Korean age from the birth year, and distance are joined with spaces and rendered
	 * through Html.fromHtml, so markup in those strings is interpreted.
	 */
	private void updateTitle() {
		String title = userName + " " + CommonUtils.getKoreanAge(userBirthYear) + "세 " + userDistance;
		profileText.setText(Html.fromHtml(title));
		
		//상태
		if (contactManager.isFriend(userId) == true) {
			friendText.setText("♥친구");
			friendText.setTextColor(Color.parseColor("#FFFF00"));
		} else if (contactManager.isBlocked(userId) == true) {
			friendText.setText("※차단");
			friendText.setTextColor(Color.parseColor("#333333"));
		} else {
			friendText.setText("");
		}
	}
	
	/**
	 * The popup menu uses menu_message, and its clicks go to menuClickListener.
	 */
	private void showMenu(View view) {
		PopupMenu popup = new PopupMenu(context, view);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_message, popup.getMenu());
		popup.setOnMenuItemClickListener(menuClickListener);

		popup.show();
	}
	
	/**
	 * The bottom action popup offers gallery, report, block and friend rows; the block and friend
	 * rows get their icon, labels and handler from the member's current status each time it opens.
	 */
	private void showActionDialog() {
		final View view = View.inflate(context, R.layout.popup_chat, null);
		final AlertDialog dialog = (new AlertDialog.Builder(context)).setView(view).create();
		dialog.show();
		
		((View)view.getParent()).setPadding(0, 0, 0, 0);
		view.findViewById(R.id.pop_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				
				// Request code 0 must match the case handled in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
			}
		});
		
		view.findViewById(R.id.pop_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				
				showReportDialog();
			}
		});
		
		LinearLayout block = (LinearLayout) view.findViewById(R.id.pop_block);
		// Each row's children are expected in the order icon, title, description.
		if (contactManager.isBlocked(userId)) {
			((ImageView) block.getChildAt(0)).setImageResource(R.drawable.icon_block_gray);
			((TextView) block.getChildAt(1)).setText("차단해제");
			((TextView) block.getChildAt(2)).setText("이 회원을 차단 해제합니다.");
			block.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// Unblocking goes through deleteFriend, the same call used to remove a friend,
					// then the title is redrawn to show the new status.
					contactManager.deleteFriend(userId);;
					Toast.makeText(context, "상대방을 차단 해제하였습니다.", Toast.LENGTH_SHORT).show();
					updateTitle();
				}
			});
		} else {
			((ImageView) block.getChildAt(0)).setImageResource(R.drawable.icon_block_blue);
			((TextView) block.getChildAt(1)).setText("차단하기");
			((TextView) block.getChildAt(2)).setText("이 회원을 차단합니다.\n어플 삭제시에 해제됩니다.");
			block.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// Status is stored as the strings "block" or "friend" for userId.
					contactManager.setStatus(userId, "block");
					Toast.makeText(context, "상대방을 차단하였습니다.", Toast.LENGTH_SHORT).show();
					updateTitle();
				}
			});
		}
		
		LinearLayout friend = (LinearLayout) view.findViewById(R.id.pop_friend);
		if (contactManager.isFriend(userId)) {
			((ImageView) friend.getChildAt(0)).setImageResource(R.drawable.icon_star_gray);
			((TextView)friend.getChildAt(1)).setText("친구삭제");
			((TextView) friend.getChildAt(2)).setText("이 회원을 친구에서 삭제합니다.");
			friend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					contactManager.deleteFriend(userId);;
					Toast.makeText(context, "상대방을 친구 삭제하였습니다.", Toast.LENGTH_SHORT).show();
					updateTitle();
				}
			});
		} else {
			((ImageView) friend.getChildAt(0)).setImageResource(R.drawable.icon_star_blue);
			((TextView)friend.getChildAt(1)).setText("친구등록");
			((TextView) friend.getChildAt(2)).setText("이 회원을 친구로 등록합니다.\n친구 쪽지는 삭제되지 않습니다.");
			friend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					contactManager.setStatus(userId, "friend");
					Toast.makeText(context, "상대방을 친구 추가하였습니다.", Toast.LENGTH_SHORT).show();
					updateTitle();
				}
			});
		}
	}
	
	/**
	 * Only menu_report is handled, and false is returned for every item.
	 */
	PopupMenu.OnMenuItemClickListener menuClickListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_report:
					showReportDialog();
					break;
			}
			return false;
		}
	};
	
	/**
	 * The report target shown is the current title text, so it reflects updateTitle's latest
	 * output.
	 */
	private void showReportDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("쪽지 신고하기")
				.setMessage("신고대상: " + this.profileText.getText().toString() +
						"\n신고내용: 대화 전체" +
						"\n\n 허위 신고 시 이용이 제한될 수 있습니다.")
				.setPositiveButton("신고", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... args) {
								try {
									String msg = "";
									// The transcript follows the adapter's view types: 0 is a date
									// line, 1 and 2 are the user's text and photo, 3 and 4 the
									// partner's; any other type hits continue and adds no newline.
									// Example: a date row then the user's "hi" gives the formatted
									// date, a newline, "나: hi" and a newline.
									for (int j = 0; j < chatAdapter.getCount(); j++) {
										Message m = chatAdapter.getItem(j);
										
										int type = chatAdapter.getItemViewType(j);
										switch(type) {
											case 0:
												msg += CommonUtils.formatKoreanDate(CommonUtils.parseDate(m.getDate()));
												break;
												
											case 1:
												msg += "나: " + m.getMsg();
												break;
												
											case 2:
												msg += "나: [사진]" + m.getMsg();
												break;
												
											case 3:
												msg += "상대방: " + m.getMsg();
												break;
												
											case 4:
												msg += "상대방: [사진]" + m.getMsg();
												break;
												
											default:
												continue;
										}
										
										msg += "\n";
									}
									
									// The transcript is URL-encoded, put in JSON with the action
									// fields, encrypted with a PayloadCipher keyed on
									// AppConfig.token, encoded again and sent as parameter "v".
									String message = URLEncoder.encode(msg, "UTF-8");
									
									JSONObject json = new JSONObject();
									json.put("action", "chat");
									json.put("actionType", "report");
									json.put("targetid", userId);
									json.put("msg", message);
									PayloadCipher cipher = new PayloadCipher(AppConfig.token);
									String payload = cipher.encrypt(json.toString());
									payload = PayloadCipher.encode(payload);
									
									HttpRequest request = new HttpRequest(context);
									request.setUrl(baseUrl);
									request.setCookieDomain(".notechat.example");
									request.setSecure(true);
									request.addParam("v", payload);
									return request.execute();
								} catch (Exception e) {
									return null;
								}
							}
							
							@Override
							protected void onPostExecute(String responseBody) {
								Toast toast = null;
								
								try {
									JSONObject json = new JSONObject(responseBody);
									// "success" gives the confirmation toast; otherwise the
									// server's errorMsg is shown if present, else the generic
									// error.
									if (json.getString("result").equals("success")) {
										toast = Toast.makeText(context, "해당 메세지를 신고하였습니다.", Toast.LENGTH_SHORT);
									} else {
										if (json.has("errorMsg") == true) {
											toast = Toast.makeText(context, json.getString("errorMsg"), Toast.LENGTH_SHORT);
										} else {
											toast = Toast.makeText(context, "신고 처리 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									toast = Toast.makeText(context, "신고 처리 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT);
								}
								
								toast.show();
							}
						}.execute(null, null, null);
					}
				})
				.setNegativeButton("취소", null).create();
		
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful gallery pick, request code 0, leads to an upload.
		if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 0: {
            	this.uploadPhoto(data);
            	break;
				}
            }
        }
	}

	private void uploadPhoto(Intent data) {
		// The picked image's URI string is loaded through the ImageLoader scaled to a 1200×1200
		// target using displayOptions.
		String photoUrl = data.getDataString();
		
		ImageSize targetSize = new ImageSize(1200, 1200);
		
		imageLoader.loadImage(photoUrl, targetSize, displayOptions, new SimpleImageLoadingListener() {
			// Created in onLoadingStarted and dismissed by the completion, failure and cancel
			// callbacks.
			ProgressDialog progressDialog;
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				progressDialog.dismiss();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				
				progressDialog.dismiss();
				
				// The cache file is named by the MD5 name of the URI; any old file of that name is
				// deleted and recreated so it holds only this image.
				String cacheKey = new Md5FileNameGenerator().generate(imageUri);
				
				try {
					File upload = new File(context.getCacheDir(), cacheKey);
					if (upload.exists()) {
						upload.delete();
					}
					
					upload.createNewFile();
					
                   	// The EXIF orientation is read from the file path resolved from the URI, and
                   	// the bitmap is rotated to match before being written as JPEG at quality 90.
                   	int exifOrientation = ImageUtils.getExifOrientation(new File(FilePathUtils.getPath(context, Uri.parse(imageUri))));
                   	Bitmap result = ImageUtils.rotateBitmap(loadedImage, exifOrientation);
        
                   	FileOutputStream fos = new FileOutputStream(upload);
      				result.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      				fos.close();
      				
      				// A photo message carries "photo" as both type and text, plus the cache file
      				// and its name for ChatStore to send.
      				Message m = new Message();
      				m.setRoomId(chatIdx);
      				m.setType(Message.typeMine);
      				m.setSender(userId);
      				m.setName(userName);
      				m.setSex(userSex);
      				m.setBirthYear(userBirthYear);
      				m.setPhotoYn(userPhotoYn);
      				m.setDistance(userDistance);
      				m.setMsgType("photo");
      				m.setMsg("photo");
      				m.setFile(upload);
      				m.setFileName(cacheKey);
      				m.setConsultYn(consultYn);
      				m.setConsultIdx(consultIdx);
      				ChatStore.getInstance(context).sendMessageAsync(m, sendCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
				progressDialog = new ProgressDialog(MessageActivity.this.context);
				progressDialog.setMessage("Loading..");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				super.onLoadingCancelled(imageUri, view);
				progressDialog.dismiss();
			}
		});
	}
	
	
	/**
	 * Shared by text and photo sends; the progress dialog is built for every send, but shown only
	 * for photos, and its cancel button cancels that send's task.
	 */
	ChatStore.SendListener sendCallback = new ChatStore.SendListener() {
		ProgressDialog progressDialog;
		
		@Override
		public void onSendStart(final AsyncTask<Void, Void, ApiResult> task, Message m) {
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setMessage("사진을 전송합니다..");
			this.progressDialog.setCancelable(false);
			this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							task.cancel(true);
						}
					});
			
			if (m != null && m.getMsgType().equals("photo")) {
				this.progressDialog.show(); 
			}
		}
		
		@Override
		public void onSendDone(Message m, ApiResult apiResult) {
			// Text sends never show the dialog, so it is dismissed only when it is showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// Code 10001 adopts the room id from the sent message and passes it to the adapter,
			// 10002 toasts and closes the screen, and any other code only toasts the message.
			if (apiResult.getCode() == 10001) {
				chatIdx = m.getRoomId();
				chatAdapter.setChatIdx(chatIdx);
			} else if (apiResult.getCode() == 10002) {
				Toast.makeText(context, apiResult.getMessage(), Toast.LENGTH_SHORT).show();
				
				MessageActivity.this.finish();
			} else {
				Toast.makeText(context, apiResult.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	/**
	 * 대화 리스트 자동 reloading
	 */
	private static class RefreshHandler extends Handler {
		MessageListAdapter adapter;
		
		public void setAdapter(MessageListAdapter adapter) {
			this.adapter = adapter;
		}
	
		@Override
		public void handleMessage(android.os.Message msg) {
			// Ticks repeat every 500 ms until an adapter is set, then every 2000 ms, each clearing
			// the adapter's refreshing flag; the loop stops only when what = 0 messages are
			// removed, as onPause does.
			int delay = 500;
			
			if (adapter == null) {
				delay = 500;
			} else {
				delay = 2000;
				adapter.setRefreshing(false);
			}
			
			sendEmptyMessageDelayed(0, delay);
		}
	}
	
	/**
	 * One instance, created at construction, shared by the send handler, onResume and onPause.
	 */
	private final RefreshHandler refreshHandler = new RefreshHandler();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.emptyActivityHook(this);
		
		setContentView(R.layout.activity_message);
		
		// initViews must follow setContentView because it looks up every view by id.
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		showActionDialog();
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops the refresh loop while the screen is not visible.
		refreshHandler.removeMessages(0);
		
		// The nickname is cleared on pause and set on resume to userId, or userId plus
		// "|consultMessage" for consult chats.
		UserAccount.getInstance().nickname = "";
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarts the refresh loop with an immediate first tick.
		refreshHandler.sendEmptyMessage(0);

		if (this.consultYn.equals("Y")) {
			UserAccount.getInstance().nickname = this.userId + "|consultMessage";
		} else {
			UserAccount.getInstance().nickname = this.userId;
		}
	}
}
