/*
 * Manages a saved list of video servers and logs in to one of them, then starts the play activity
 * with the login result. Editing, deleting and adding entries go through DatabaseManager, and the
 * list is rebuilt from the database after each change. Device search and login each run on their
 * own thread and report back through one Handler, with msg.arg1 telling the two kinds of result
 * apart. Two counters, m_SearchID and m_loginID, are raised whenever a search or login is started
 * or abandoned. Each thread captures its counter, and it keeps working or posts a message only
 * while the field still holds that value. Screens are whole layouts swapped with setContentView,
 * and m_nViewIndex records which one is showing.
 */
package com.ralnoto.nvplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One instance is the click, item-click and long-click listener for every view it inflates, so
 * onClick has to dispatch on the view id.
 */
@SuppressLint("NewApi")
public class NVPlayerLoginActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Stored in m_nViewIndex so onKeyDown can choose what Back does. VIEW_INDEX_SERVERLIST is also
	 * the arg1 tag of search-result messages sent to the handler.
	 */
	final static int		VIEW_INDEX_LOGIN = 1000,
							VIEW_INDEX_SERVERLIST = 1001,
							VIEW_INDEX_SEARCH = 1002,
							VIEW_INDEX_DEVICE_EDIT = 1003;
	
	/**
	 * m_nListMode moves between normal and delete. In delete mode the row adapter shows per-row
	 * delete buttons and disables the face button, and onItemClick does not start a login.
	 */
	final static int		LIST_MODE_NORMAL = 200,
							LIST_MODE_DELETE = 201,
							LIST_MODE_SEARCHING = 202;
	private int				m_nListMode = LIST_MODE_NORMAL;
	
	/**
	 * Set by ShowDeviceEditView and read again when Save is pressed, to choose between inserting a
	 * new row and updating the row at m_nEditPosition.
	 */
	final static int DEVICE_EDIT_TYPE_ADD = 100,
					DEVICE_EDIT_TYPE_MODIFY = 101;
	
	final static int DOWNREQUEST = 100, STOPDOWN = 101, UPLOADQUEST = 102, STOPUPLOAD = 103,
			FILESTART = 110, FILEDATAEND = 111, FILEDATA = 112, FILEERROR = 113,
			TESTCONNECTION = 222, DISCONNECT = 253, CUSTOMBUF = 254;
	
	/**
	 * USERVERIFY is the command word at offset 0 of the direct login request. A reply is parsed as
	 * a login result only when its offset-0 word is USERVERIFYRESULT on the direct path, or
	 * USERVERIFYRESULTMR on the MR server path.
	 */
	final static int USERVERIFY = 167,
					USERVERIFYRESULT = 168,
					USERVERIFYRESULTMR = 169;
	
	/**
	 * Both the login request and its reply are exactly this many bytes. The reader waits until
	 * this many bytes are available before it reads.
	 */
	final static int LOGIN_COMMUNICATION_BUFFER_SIZE = 520;
	
	private View loginContentView = null;
	
	/**
	 * Search generation counter. BroadCastUdp keeps receiving, and later posts its result, only
	 * while this still equals the value it captured. Any increment (new search, dismissing the
	 * search dialog, StopSearchDevice) therefore abandons the running search.
	 */
	private int m_SearchID = 0;
	/**
	 * Set by the search thread when it starts and cleared on stop or dismiss. The dismiss listener
	 * uses it to show the cancelled title only when a search was still running.
	 */
	private boolean bIsSearching = false;
	
	/**
	 * Login generation counter. Raised by startLogin, the login button, onStop and the connecting
	 * dialog's dismissal. A LoginThread whose captured ID no longer matches stops trying and posts
	 * nothing.
	 */
	private int m_loginID = 0;
	
	/**
	 * Details of the last login started by startLogin. On success they are copied into the extras
	 * for the play activity.
	 */
	private String m_strName = "IPC127.0.0.1", m_strServer = "127.0.0.1", m_strUsername = "", m_strPassword = "";
	private int m_nPort = 8800;
	
	private EditText m_letServer = null,
					m_letPort = null,
					m_letUsername = null,
					m_letPassword = null;
	
	private EditText 	m_letAddName = null,
						m_letAddServer = null,
						m_letAddPort = null,
						m_letAddUsername = null,
						m_letAddPassword = null;
	
	private TextView	m_tvEditViewTitle = null;
	
	final static int HANDLE_MSG_CODE_LOGIN_RESULT = 16;
	
	/**
	 * The last two decimal digits of a login result value are compared with USER_NOT_EXIST,
	 * PWD_ERROR and VERIFY_FAILED. Otherwise they are tested bitwise against the PRI masks.
	 * RECEIVE_PRI is 34, so it matches when bit 2 or bit 32 is set.
	 */
	final static int USER_NOT_EXIST = 0, PWD_ERROR = 1, NO_PRI = 2, CTRL_PRI = 8, PLAYBACK_PRI = 16,
	RECEIVE_PRI = (2+32), VERIFY_FAILED = -1;
	
	/**
	 * Sent to the handler as msg.arg2, and each failure code picks an alert text. A thread that
	 * connected but parsed no reply leaves its code at 0, which falls into the handler's default
	 * branch and shows the connect-failed alert.
	 */
	final static int LOGIN_RESULT_CODE_SUCCESS = 1,
			LOGIN_RESULT_CODE_FAIL_NET_DOWN = 4097,
			LOGIN_RESULT_CODE_FAIL_NET_POOL = 4098,
			LOGIN_RESULT_CODE_FAIL_SERVER_OFFLINE = 4099,
			LOGIN_RESULT_CODE_FAIL_VERIFY_FAILED = 4100,
			LOGIN_RESULT_CODE_FAIL_USER_NOEXIST = 4101,
			LOGIN_RESULT_CODE_FAIL_PWD_ERROR = 4102,
			LOGIN_RESULT_CODE_FAIL_OLD_VERSON = 4103;

	
	/**
	 * m_nEditPosition is the listData index being edited, or -1 when adding. It is set only when
	 * the edit view opens with a valid position.
	 */
	private int m_nEditPosition = -1, m_nEditType = 0;
	
	private Button tvBtnPlay;
	private Button tvBtnSearch;
	private Button btnAddServer, btnItemEdit, btnSearchBack, btnResearch;
	private Button btnLogin, btnLoginCancel;
	private Button btnAddServerOK, btnAddServerCancel;
	
	
	/**
	 * One toast at a time. Each new toast cancels the previous one first, so messages replace each
	 * other instead of queueing.
	 */
	Toast _toast = null;
	
	/**
	 * While true, onStop posts a notification that reopens this activity. It is cleared before the
	 * process is killed on quit and before handing off to the play activity.
	 */
	private boolean mNotifyOnStop = true;
	
	/**
	 * Points at whichever list is in the current layout. updateListView and updateSearchListView
	 * look it up only when it is null, so ShowServerList and ShowSearchView rebind it right after
	 * setContentView.
	 */
	private ListView serverlistView = null;
	/**
	 * Holds saved servers on the list screen and search results on the search screen. Its indices
	 * must match the adapter rows, because clicks and deletes address both by position.
	 */
	private ArrayList<ServerInfo> listData = new ArrayList<ServerInfo>();
	private int m_nDeleteIndex = -1;
	
	private TextView		searchTitle = null;
	
	/**
	 * Starts at LOGIN, but onCreate goes straight to ShowServerList, which sets SERVERLIST.
	 */
	private int m_nViewIndex = VIEW_INDEX_LOGIN;
	
	/**
	 * Built once in createDialogs and reused. Their dismiss listeners carry the cancellation logic
	 * for login and search.
	 */
	private Dialog connectingDialog, loginPageDialog, searchDialog;
	
	/**
	 * Written by the search thread and read on the UI thread after the result message arrives,
	 * which is what orders the two.
	 */
	private Object[] searchResults = null;
	
	/**
	 * Held only while the search screen is visible. It is taken in ShowSearchView or onRestart and
	 * released in ShowServerList or onStop.
	 */
	WifiManager.MulticastLock multicastLock = null;
	
	
	/**
	 * Acquires a Wi-Fi multicast lock for the search screen. If anything throws, the field is left
	 * null, so a later closeMulticast does nothing.
	 */
	private void openMulticast()
	{
        try {
        	System.out.println("openMulticast ");
        	WifiManager manager =
        			(WifiManager)getSystemService(Context.WIFI_SERVICE);
        	multicastLock = manager.createMulticastLock("multicast");
    		multicastLock.acquire();
		} catch (Exception e) {
			System.out.println("openMulticast error");
			multicastLock = null;
		}
	}
	
	/**
	 * The null check plus reset lets this be called from ShowServerList and onStop in any order
	 * without releasing twice.
	 */
	private void closeMulticast()
	{
		if (multicastLock != null)
		{
			System.out.println("closeMulticast");
			multicastLock.release();
			multicastLock = null;
		}
	}
	
	/**
	 * Shows a non-blocking alert and returns at once. Pressing OK only sets the activity result to
	 * RESULT_OK.
	 */
	private void ShowAlert(String strTitle, String strMessage)
	{
		new AlertDialog.Builder(this)
		.setTitle(strTitle)
		.setMessage(strMessage)
		.setIcon(R.drawable.icon)
		.setPositiveButton(getString(R.string.alert_btn_OK), new DialogInterface.OnClickListener()
		{
				
        	@Override
            public void onClick(DialogInterface dialog, int whichButton)
        		{
            		setResult(RESULT_OK);
            }
        }).show();
	}

	/**
	 * Back behaviour depends on the screen. On the list it asks before quitting, and on search or
	 * edit it returns to the list. It returns false in every case without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			System.out.println("onKeyDown: KEYCODE_BACK");
			// The login dialog sits over the server list. Back either closes the dialog or, when
			// the dialog is not showing, asks to quit. Either way the index then becomes
			// SERVERLIST.
			if (m_nViewIndex == VIEW_INDEX_LOGIN)
			{
				if (loginPageDialog != null && loginPageDialog.isShowing())
				{
					loginPageDialog.dismiss();
				}
				else
				{
					new AlertDialog.Builder(NVPlayerLoginActivity.this)
					.setTitle(getString(R.string.str_Notic_Close_APP))
					.setIcon(R.drawable.icon)
					.setPositiveButton(getString(R.string.alert_btn_OK), new DialogInterface.OnClickListener()
					{
							
			        	@Override
			            public void onClick(DialogInterface dialog, int whichButton)
			        		{
			            		// Cleared before the process is killed, so no return-to-login
			            		// notification is posted if onStop still runs.
			            		mNotifyOnStop = false;
			            		
			            		android.os.Process.killProcess(android.os.Process.myPid());
        		            	System.exit(0);
			            	}
			        	}
					)
					.setNegativeButton(getString(R.string.alert_btn_Cancel), null)
					.show();
				}
				// After the dialog closes, the visible layout is the server list, so later Back
				// presses take the quit branch below.
				m_nViewIndex = VIEW_INDEX_SERVERLIST;
			}
			else if(m_nViewIndex == VIEW_INDEX_SERVERLIST)
			{
				new AlertDialog.Builder(NVPlayerLoginActivity.this)
				.setTitle(getString(R.string.str_Notic_Close_APP))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getString(R.string.alert_btn_OK), new DialogInterface.OnClickListener()
				{
						
		        	@Override
		            public void onClick(DialogInterface dialog, int whichButton)
		        		{
		            		mNotifyOnStop = false;
		            		
		            		android.os.Process.killProcess(android.os.Process.myPid());
    		            	System.exit(0);
		            	}
		        	}
				)
				.setNegativeButton(getString(R.string.alert_btn_Cancel), null)
				.show();
			}
			else if (m_nViewIndex == VIEW_INDEX_SEARCH)
			{
				// ShowServerList rebuilds the list layout from the database and releases the
				// multicast lock.
				ShowServerList();
			}
			else if (m_nViewIndex == VIEW_INDEX_DEVICE_EDIT)
			{
				ShowServerList();
			}
		}
		return false;
	}
	
	/**
	 * Unless leaving by quit or after a successful login, posts an auto-cancel notification that
	 * reopens this activity with CLEAR_TOP. It also raises m_loginID, so a login in flight
	 * discards its result. The multicast lock is released every time.
	 */
	@Override
	public void onStop()
	{
		if (mNotifyOnStop)
		{
			m_loginID++;
			NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent(NVPlayerLoginActivity.this, NVPlayerLoginActivity.class);
			Bundle bundle = new Bundle();
			
			intent.putExtras(bundle);
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(
					NVPlayerLoginActivity.this, Defines.notificationID, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(NVPlayerLoginActivity.this,
					getString(R.string.app_name),
					getString(R.string.Notification_To_Login),
					contentIntent);
			notiManager.notify(Defines.notificationID, notification);
		}
		closeMulticast();
		super.onStop();
	}

	/**
	 * Takes the multicast lock again only when returning to the search screen, pairing with the
	 * release in onStop.
	 */
	@Override
	public void onRestart()
	{
		super.onRestart();
		if (m_nViewIndex == VIEW_INDEX_SEARCH)
		{
			openMulticast();
		}
	}

	/**
	 * Cancels any earlier return notification. requestWindowFeature must come before the
	 * setContentView inside ShowServerList, and the database must be initialised before
	 * ShowServerList reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notiManager.cancel(Defines.notificationID);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DatabaseManager.InitDataBase(this);
		ShowServerList();
		createDialogs();
		mNotifyOnStop = true;
	}

	
	/**
	 * Binds server rows from maps. It reads keys 1 and 2 and view IDs 0 to 3 by position, so the
	 * from and to arrays must list face, name, info and delete in that order. Extra trailing
	 * entries are ignored.
	 */
	private class ListViewButtonAdapter extends BaseAdapter{
		   private ArrayList<HashMap<String, Object>> mAppList;
		   private LayoutInflater mInflater;
		   private Context mContext;
		   /**
		    * A single holder field shared by all rows, reassigned on every getView. The click
		    * listener compares clicked view ids against it, which works because every row inflates
		    * the same layout and carries the same ids.
		    */
		   private ItemViewHolder holder;
		   private String[] keyString;
		   private int[] valueViewID;
		   
		   private class ItemViewHolder{
		    ImageButton btnFace;
		    TextView tvName;
		    TextView tvInfo;
		    ImageButton btnDelete;
		   }
		   
		   /**
		    * from and to are copied into the adapter's own arrays, so the caller may reuse its
		    * arrays.
		    */
		   public ListViewButtonAdapter(Context c, ArrayList<HashMap<String, Object>> appList,//數據源
		    int resource,//ListItem的XML實現
		    String[] from, int[] to){//动态资源ID数组
		    mAppList = appList;
		    mContext = c;
		    mInflater = (LayoutInflater) mContext
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    keyString = new String[from.length];
		    valueViewID = new int[to.length];
		    System.arraycopy(from, 0, keyString, 0, from.length);
		    System.arraycopy(to, 0, valueViewID, 0, to.length);
		   }

		   @Override
		   public int getCount() {
		    return mAppList.size();
		   }

		   @Override
		   public Object getItem(int position) {
		    return mAppList.get(position);
		   }

		   @Override
		   public long getItemId(int position) {
		    return position;
		   }
		   
		   /**
		    * Removes the row from the adapter's own list only. The delete path also calls
		    * deleteServerInfo so listData and the database stay aligned.
		    */
		   public void removeItem(int position)
		   {
			   mAppList.remove(position);
			   notifyDataSetChanged();
		   }
 
		   @Override
		   public View getView(int position, View convertView, ViewGroup parent) {
		    // A recycled view already carries its holder in the tag. A new view is inflated and
		    // its holder is stored as the tag.
		    if (convertView != null) {
		     holder = (ItemViewHolder) convertView.getTag();
		    } else {	    
		     convertView = mInflater.inflate(R.layout.server_list_item, null);
		     holder = new ItemViewHolder();
		     holder.btnFace = (ImageButton) convertView.findViewById(valueViewID[0]);
		     holder.tvName = (TextView) convertView.findViewById(valueViewID[1]);
		     holder.tvInfo = (TextView) convertView.findViewById(valueViewID[2]);
		     holder.btnDelete = (ImageButton) convertView.findViewById(valueViewID[3]);

		     convertView.setTag(holder);
		    }
		    HashMap<String, Object> map = mAppList.get(position);
		    if (map != null) {			    	
		     String name = (String) map.get(keyString[1]);
		     String info = (String) map.get(keyString[2]);
		     
		     holder.tvName.setText(name);
		     holder.tvInfo.setText(info);
		     // The info line turns red when it equals the no-account text set in updateListView,
		     // and is dark grey otherwise.
		     if (info.equals(getString(R.string.str_AcountInfoNil)))
		     {
		    	 holder.tvInfo.setTextColor(Color.rgb(200, 0, 0));
		     }
		     else
		     {
		    	 holder.tvInfo.setTextColor(Color.rgb(31, 31, 31));
		     }
		     // A new listener is created on every bind so it carries the current position, because
		     // a recycled view can show a different row.
		     holder.btnFace.setOnClickListener(new ListViewButtonListener(position));
		     holder.btnDelete.setOnClickListener(new ListViewButtonListener(position));

		     // Delete mode shows the delete button and disables the face button, and normal mode
		     // reverses this. Both branches set the same gravity.
		     if (m_nListMode == LIST_MODE_DELETE)
		     {
		    	 LinearLayout itemLayout = (LinearLayout)convertView;
		    	 itemLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		    	 holder.btnFace.setEnabled(false);
		    	 holder.btnDelete.setVisibility(View.VISIBLE);
		     }
		     else
		     {
		    	 LinearLayout itemLayout = (LinearLayout)convertView;
		    	 itemLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		    	 holder.btnDelete.setVisibility(View.GONE);
		    	 holder.btnFace.setEnabled(true);
		     }
		    }
		    return convertView;
		   }
	  
		   /**
		    * Remembers the row position it was created for. Both the face and delete clicks act on
		    * that index.
		    */
		   class ListViewButtonListener implements View.OnClickListener {
			    private int position;
			    
			    ListViewButtonListener(int pos) {
			     position = pos;
			    }
	   
			    @Override
			    public void onClick(View v) {
			         int vid=v.getId();
			         // A face click opens the edit view only in normal mode. A delete click
			         // removes the row from the adapter and then from listData and the database at
			         // the same index.
			         if(vid == holder.btnFace.getId()){
			             if (m_nListMode == LIST_MODE_NORMAL)
			        	 {
			                 ShowDeviceEditView(DEVICE_EDIT_TYPE_MODIFY, position);
			        	 }
			          
			         }else if(vid == holder.btnDelete.getId()){
			         
				        removeItem(position);
				        deleteServerInfo(position);
				      }
			    }
		   }
	}
	
	/**
	 * Shows search results. Each row's text has a fixed label prefix in front of address, port and
	 * username. The title states the result count, and DeviceSearchListAdapter adds the
	 * add-to-list button for each row.
	 */
	public void updateSearchListView()
	{
		if (listData != null)
		{
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map;
			
			for(int i = 0; i < listData.size(); i++)
			{
				
				ServerInfo info = listData.get(i);
				map = new HashMap<String, Object>();
				
				map.put("DeviceItemServer", "IP地址："+info.strServer);
				map.put("DeviceItemPort", "端口号："+info.nPort);
				map.put("DeviceItemUsername", "用户名："+info.strUsername);
				map.put("DeviceItemButton", "");

				listItem.add(map);
			}
			
			
			
			searchTitle.setText(getString(R.string.has) + " "+listData.size() + " " + getString(R.string.device_found));
			
			DeviceSearchListAdapter listItemAdapter = new DeviceSearchListAdapter(this,listItem,
					R.layout.search_device_item,
					new String[] {"DeviceItemServer", "DeviceItemPort", "DeviceItemUsername", "DeviceItemButton"},
					new int[] {R.id.DeviceItemServer, R.id.DeviceItemPort, R.id.DeviceItemUsername, R.id.device_item_addtolist}
			);
			// Looks up the search list only if the field is unset. ShowSearchView has normally
			// already bound it.
			if (serverlistView == null)
			{
				serverlistView = (ListView) findViewById(R.id.listview_searchinfo);
			}
			if (serverlistView != null)
			{
				serverlistView.setAdapter(listItemAdapter);
			}
			
		}
		else
		{
			searchTitle.setText(getString(R.string.has) + " 0 " + getString(R.string.device_found));
			if (serverlistView == null)
			{
				serverlistView = (ListView) findViewById(R.id.listview_searchinfo);
			}
			if (serverlistView != null)
			{
				serverlistView.setAdapter(null);
			}
		}
		
	}

	
	/**
	 * Rebuilds the saved-server rows from listData. For example, host "cam1", port 8800 and user
	 * "admin" gives the info "cam1 : 8800 : admin". The password-empty text is appended when there
	 * is no password, and the no-account text replaces the whole line when the username is empty.
	 */
	public void updateListView()
	{
		if (listData != null)
		{
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map;
			
			for(int i = 0; i < listData.size(); i++)
			{
				
				ServerInfo info = listData.get(i);
				
				map = new HashMap<String, Object>();
				map.put("ItemBtnFace", R.id.item_face);
				map.put("ItemTitleName", info.strName);
				if (info.strUsername != null && info.strUsername.length() > 0)
				{
					if (info.strPassword != null && info.strPassword.length() > 0)
					{
						map.put("ItemTitleServer", info.strServer + " : " + info.nPort + " : " + info.strUsername);
					}
					else
					{
						map.put("ItemTitleServer", info.strServer + " : " + info.nPort + " : " + info.strUsername + getString(R.string.str_PasswordIsNil));
					}
				}
				else
				{
					map.put("ItemTitleServer", getString(R.string.str_AcountInfoNil));
				}
				// This overwrites the "ItemBtnFace" value put above. The adapter never reads key
				// 0, so it does not change the display.
				map.put("ItemBtnFace", R.id.item_delete);	

				listItem.add(map);
			}
			
			ListViewButtonAdapter listItemAdapter = new ListViewButtonAdapter(this,listItem,
			R.layout.server_list_item,
			new String[] {"ItemBtnFace","ItemTitleName", "ItemTitleServer", "ItembtnDelete"},
			new int[] {R.id.item_face,R.id.ItemTitleName, R.id.ItemTitleServer, R.id.item_delete}
			);
			if (serverlistView == null)
			{
				serverlistView = (ListView) findViewById(R.id.listview_serverinfo);
			}
			if (serverlistView != null)
			{
				// Item click and long-click listeners are set again with each new adapter.
				serverlistView.setAdapter(listItemAdapter);
				serverlistView.setOnItemClickListener(this);
				serverlistView.setOnItemLongClickListener(this);
			}
			
		}
		else
		{
			if (serverlistView == null)
			{
				serverlistView = (ListView) findViewById(R.id.listview_serverinfo);
			}
			if (serverlistView != null)
			{
				serverlistView.setAdapter(null);
			}
		}
		
	}
	
	/**
	 * Reloads listData from the database before rebuilding the rows, so the display follows what
	 * was actually stored.
	 */
	public void refreshListView()
	{
		System.out.println("refreshListView");
		LoadServerInfoFromDataBase();
		updateListView();
	}
	
	/**
	 * Refreshes only when the database reports that the insert succeeded.
	 */
	public void addServerInfo(ServerInfo addInfo)
	{
		if (DatabaseManager.AddServerInfo(addInfo))
		{
			refreshListView();
		}
	}
	
	/**
	 * Refreshes only when the database reports that the update succeeded.
	 */
	public void modifyServerInfo(ServerInfo modifyInfo)
	{
		if (DatabaseManager.modifyServerInfo(modifyInfo))
		{
			refreshListView();
		}
	}
	
	/**
	 * Takes the entry out of listData first, then deletes it from the database. The toast appears
	 * only when the database delete succeeds. If the list becomes empty, delete mode is left and
	 * the list-screen buttons are enabled again.
	 */
	public void deleteServerInfo(int deleteIndex)
	{
		System.out.println("deleteServerInfo deleteIndex=" + deleteIndex);
		if (listData != null)
		{
			if (deleteIndex >= 0 && deleteIndex < listData.size())
			{
				ServerInfo info = listData.get(deleteIndex);
				listData.remove(deleteIndex);
				System.out.println("DatabaseManager.DeleteServerInfo =" + info.strName);
				if (DatabaseManager.DeleteServerInfo(info))
				{
					if (_toast != null)
					{
						_toast.cancel();
						_toast = null;
					}
					_toast = Toast.makeText(getApplicationContext(), info.strName + " " + getString(R.string.toast_remove_from_list), Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.CENTER, 0, 0);
					_toast.show();
					
					if (listData == null || listData.size() == 0)
					{
						m_nListMode = LIST_MODE_NORMAL;
						
						btnAddServer.setEnabled(true);
						tvBtnPlay.setEnabled(true);
						tvBtnSearch.setEnabled(true);
						btnItemEdit.setText(getString(R.string.btn_edit_items));
		
						updateListView();
					}
				}
			}
		}
	}
	
	/**
	 * Only logs each stored entry. It changes no state.
	 */
	public void getServerInfoList()
	{
		ServerInfo[] serverinfos = DatabaseManager.GetAllServerInfo();
		if (serverinfos != null)
		{
			int count = serverinfos.length;
			for (int i = 0 ; i < count; i++)
			{
				System.out.println("getServerInfoList: " + serverinfos[i].nID + ", " + serverinfos[i].bIsMRMode + ", " + serverinfos[i].strServer + ", " + serverinfos[i].nPort + ", " + serverinfos[i].strUsername);
			}
		}
	}

	
	/**
	 * Fills the login fields from preferences with empty defaults. The m_let fields must already
	 * be bound, as onLoginDialogShow does.
	 */
	private void loadLoginRecord() {
		SharedPreferences ap =  getSharedPreferences(Defines._fileName, 0);
		m_letServer.setText(ap.getString("server", ""));
		m_letPort.setText(ap.getString("port", ""));
		m_letUsername.setText(ap.getString("username", ""));
		m_letPassword.setText(ap.getString("password", ""));
	}
	
	/**
	 * The port is stored as text. commit writes synchronously, and the method returns true
	 * whatever commit reports.
	 */
	public boolean writeLoginRecord(ServerInfo serverInfo)
	{
		SharedPreferences ap =  getSharedPreferences(Defines._fileName, 0);
		SharedPreferences.Editor editor = ap.edit();
		editor.putString("server",serverInfo.strServer);
		editor.putString("port", "" + serverInfo.nPort);
		editor.putString("username", serverInfo.strUsername);
		editor.putString("password", serverInfo.strPassword);
		editor.commit();
		return true;
	}
	
	
	
	
	//Create the connecting dialog, the login dialog and the search dialog
	private void createDialogs()
	{
		// Dismissing the connecting dialog raises m_loginID. This also happens when the handler
		// closes it on a result, so the remaining fallback attempts of that login stop.
		View view = LayoutInflater.from(this).inflate(R.layout.logindialog, null);
		connectingDialog = new Dialog(this, R.style.selectorDialog);
		connectingDialog.setContentView(view);
		connectingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				m_loginID++;
			}
		});
		
		
		
		// Inflated once and kept, so onLoginDialogShow can look up its fields each time the dialog
		// appears.
		loginContentView = LayoutInflater.from(this).inflate(R.layout.activity_nvplayer_login, null);
		loginPageDialog = new Dialog(this, R.style.dialog_bg_transparent);
		loginPageDialog.setContentView(loginContentView);
		loginPageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				onLoginDialogShow();
			}
		});
		
		view = LayoutInflater.from(this).inflate(R.layout.searchdialog, null);
		searchDialog = new Dialog(this, R.style.selectorDialog);
		searchDialog.setContentView(view);
		// Dismissing the search dialog raises m_SearchID, which ends the receive loop of the
		// running search.
		searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				m_SearchID++;
				if (bIsSearching)
				{
					searchTitle.setText(getString(R.string.searchcancel));
				}
				bIsSearching = false;
			}
		});
	}
	
	
	InetAddress getBroadcastAddress() throws IOException {  
	    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
	    DhcpInfo dhcp = wifi.getDhcpInfo();  
	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;  
	    byte[] quads = new byte[4];  
	    for (int k = 0; k < 4; k++)  
	      quads[k] = (byte) (broadcast >> k * 8 & 0xff);  
	    return InetAddress.getByAddress(quads);  
	}  
	
	/**
	 * Runs each time the login dialog shows. It marks the login screen for Back handling, rebinds
	 * fields and buttons, and prefills them from preferences, with port 8800 and username admin
	 * when nothing has been saved.
	 */
	public void onLoginDialogShow()
	{
		m_nViewIndex = VIEW_INDEX_LOGIN;
		m_letServer = (EditText) loginContentView.findViewById(R.id.serverIpLAT);
		m_letPort = (EditText) loginContentView.findViewById(R.id.portLAT);
		m_letUsername = (EditText) loginContentView.findViewById(R.id.usernameLAT);
		m_letPassword = (EditText) loginContentView.findViewById(R.id.passwordLAT);
		btnLogin = (Button)loginContentView.findViewById(R.id.login);
		btnLoginCancel = (Button) loginContentView.findViewById(R.id.login_cancel);
		
		btnLogin.setOnClickListener(this);
		btnLoginCancel.setOnClickListener(this);
		SharedPreferences ap =  getSharedPreferences(Defines._fileName, 0);
		m_letServer.setText(ap.getString("server", ""));
		m_letPort.setText(ap.getString("port", "8800"));
		m_letUsername.setText(ap.getString("username", "admin"));
		m_letPassword.setText(ap.getString("password", ""));

	}
	
	
	/**
	 * Clears listData and refills it from the database. A null array leaves the list empty.
	 */
	public void LoadServerInfoFromDataBase()
	{
		System.out.println("LoadServerInfoFromDataBase");
		ServerInfo[] array = DatabaseManager.GetAllServerInfo();
		listData.clear();
		if (array != null)
		{
			for (int i = 0; i < array.length; i++)
			{
				listData.add(array[i]);
			}
				
		}
	}
	
	/**
	 * Hides the keyboard before the layout is replaced, and releases the multicast lock because
	 * the search screen is being left. setContentView creates fresh views, so the list and every
	 * button are looked up and given listeners again.
	 */
	public void ShowServerList()
	{
		hideKeyboard();
		closeMulticast();
		
		m_nViewIndex = VIEW_INDEX_SERVERLIST;
		setContentView(R.layout.activity_nvplayer_serverlist);
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = null;
		
		serverlistView = (ListView) findViewById(R.id.listview_serverinfo);
		
		LoadServerInfoFromDataBase();
		int nflag = 0;
		if (listData != null && listData.size() > 0)
		{
			for(int i = 0; i < listData.size(); i++)
			{
				
				ServerInfo info = listData.get(i);
				
				map = new HashMap<String, Object>();
				map.put("ItemBtnFace", R.id.item_face);
				map.put("ItemTitleName", info.strName);
				if (info.strUsername != null && info.strUsername.length() > 0)
				{
					if (info.strPassword != null && info.strPassword.length() > 0)
					{
						map.put("ItemTitleServer", info.strServer + " : " + info.nPort + " : " + info.strUsername);
					}
					else
					{
						map.put("ItemTitleServer", info.strServer + " : " + info.nPort + " : " + info.strUsername + getString(R.string.str_PasswordIsNil));
					}
				}
				else
				{
					map.put("ItemTitleServer", getString(R.string.str_AcountInfoNil));
				}
				map.put("ItemBtnFace", R.id.item_delete);	

				listItem.add(map);
				

			}
			
			ListViewButtonAdapter listItemAdapter = new ListViewButtonAdapter(this,listItem,
			R.layout.server_list_item,
			new String[] {"ItemBtnFace","ItemTitleName", "ItemTitleServer", "ItembtnDelete", "flag"},
			new int[] {R.id.item_face,R.id.ItemTitleName, R.id.ItemTitleServer, R.id.item_delete, nflag}
			);
			
			if (serverlistView != null)
			{
				serverlistView.setAdapter(listItemAdapter);
				serverlistView.setOnItemClickListener(this);
				serverlistView.setOnItemLongClickListener(this);
			}
		}
		else
		{
			if (serverlistView != null)
			{
				serverlistView.setAdapter(null);
			}
		}
		
		// Called without a null check, so it relies on the list layout containing
		// listview_serverinfo.
		serverlistView.setFooterDividersEnabled(true);
		
		tvBtnPlay = (Button)findViewById(R.id.serverlist_play);
		tvBtnPlay.setClickable(true);
		tvBtnPlay.setOnClickListener(this);
		
		tvBtnSearch = (Button)findViewById(R.id.serverlist_search);
		tvBtnSearch.setClickable(true);
		tvBtnSearch.setOnClickListener(this);
		
		btnAddServer = (Button)findViewById(R.id.serverlist_add);
		btnAddServer.setOnClickListener(this);
		
		btnItemEdit = (Button)findViewById(R.id.serverlist_edit);
		btnItemEdit.setOnClickListener(this);
	}
	
	/**
	 * Takes the multicast lock before searching, and clears listData so saved servers are not
	 * shown as results. searchTitle must be bound before StartSearchDevice writes to it.
	 */
	public void ShowSearchView()
	{
		openMulticast();
		m_nViewIndex = VIEW_INDEX_SEARCH;
		setContentView(R.layout.activity_nvplayer_searchlist);
		
		listData.clear();

		serverlistView = (ListView) findViewById(R.id.listview_searchinfo);
		btnSearchBack = (Button) findViewById(R.id.searchlist_back);
		btnSearchBack.setOnClickListener(this);
		
		btnResearch = (Button) findViewById(R.id.searchlist_research);
		btnResearch.setOnClickListener(this);
		
		searchTitle = (TextView) findViewById(R.id.search_top_title);
		
		
		StartSearchDevice();

	}
	
	/**
	 * Opens the add or edit form. For add, nPosition is ignored and defaults are filled in. For
	 * modify, a valid position loads that entry's values, and an invalid one leaves every field
	 * and the Save button disabled.
	 */
	public void ShowDeviceEditView(int nEditType, int nPosition)
	{
		m_nViewIndex = VIEW_INDEX_DEVICE_EDIT;
		m_nEditType = nEditType;
		setContentView(R.layout.activity_nvplayer_device_edit);
		
		btnAddServerOK = (Button) findViewById(R.id.btn_device_edit_save);
		btnAddServerOK.setOnClickListener(this);
		
		btnAddServerCancel = (Button) findViewById(R.id.btn_device_edit_cancel);
		btnAddServerCancel.setOnClickListener(this);
		
		m_letAddName = (EditText) findViewById(R.id.et_device_edit_name);
		m_letAddServer = (EditText) findViewById(R.id.et_device_edit_server);
		m_letAddPort = (EditText) findViewById(R.id.et_device_edit_port);
		m_letAddUsername = (EditText) findViewById(R.id.et_device_edit_username);
		m_letAddPassword = (EditText) findViewById(R.id.et_device_edit_password);
		
		m_tvEditViewTitle = (TextView) findViewById(R.id.DeviceEditViewTitleText);
		
		// While the name field has focus, its hint is saved in the view tag and blanked. It is
		// restored when focus leaves, so focus must be gained before it is lost.
		m_letAddName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText)v;
				if(!hasFocus){
					
					et.setHint(et.getTag().toString());
				}else{
					String hint = et.getHint().toString();
					et.setTag(hint);// 保存起来
					et.setHint("");
				}
			}
		});
		
		// While the name field is empty, its hint mirrors the server text. This shows the name
		// that Save will use, since an empty name falls back to the server.
		m_letAddServer.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if (m_letAddName.getText() == null || m_letAddName.getText().toString().trim().length() <= 0)
				{
					if (m_letAddServer.getText().toString().length() <= 0)
					{
						m_letAddName.setText(null);
						m_letAddName.setHint(getString(R.string.nameHint));
					}
					else
					{
						m_letAddName.setText(null);
						m_letAddName.setHint(m_letAddServer.getText().toString());
					}
				}
				
			}
		});
		
		m_letAddName.setEnabled(true);
		m_letAddServer.setEnabled(true);
		m_letAddPort.setEnabled(true);
		m_letAddUsername.setEnabled(true);
		m_letAddPassword.setEnabled(true);
		
		btnAddServerOK.setEnabled(true);
		
		// New entries start with port 8800 and username admin. m_nEditPosition is reset so Save
		// cannot update an old row.
		if(nEditType == DEVICE_EDIT_TYPE_ADD)
		{
			m_tvEditViewTitle.setText(getString(R.string.title_add_device));
			
			m_nEditPosition = -1;
			
			m_letAddName.setText(null);
			m_letAddServer.setText(null);
			m_letAddPort.setText("8800");
			m_letAddUsername.setText("admin");
			m_letAddPassword.setText(null);
		}
		else
		{
			m_tvEditViewTitle.setText(getString(R.string.title_Edit_device));
			
			// A valid index loads the stored entry and remembers its position for the update on
			// Save.
			if (nPosition >= 0 && nPosition < listData.size())
			{
				ServerInfo info = listData.get(nPosition);
				if (info != null)
				{
					m_nEditPosition = nPosition;
					m_letAddName.setText(info.strName);
					m_letAddServer.setText(info.strServer);
					m_letAddPort.setText("" + info.nPort);
					m_letAddUsername.setText(info.strUsername);
					m_letAddPassword.setText(info.strPassword);
				}
			}
			else
			{
				m_letAddName.setEnabled(false);
				m_letAddServer.setEnabled(false);
				m_letAddPort.setEnabled(false);
				m_letAddUsername.setEnabled(false);
				m_letAddPassword.setEnabled(false);
				
				btnAddServerOK.setEnabled(false);
			}
		}
	}
	
	/**
	 * SimpleAdapter fills the text fields. getView then sets up the add button per row: disabled
	 * when the entry is already in the database, otherwise carrying the ServerInfo in its tag and
	 * adding it to the database on click.
	 */
	private class DeviceSearchListAdapter extends SimpleAdapter
	{	      
	      public DeviceSearchListAdapter(Context context,
	        List<? extends Map<String, ?>> data, int resource, String[] from,
	        int[] to) {
	       super(context, data, resource, from, to);
	      }

	      @Override
	       public View getView(int position, View convertView, ViewGroup parent) {
	        View view = super.getView(position, convertView, parent);
	        if (listData != null && position >= 0 && position < listData.size())
			{
				Button btn = (Button) view.findViewById(R.id.device_item_addtolist);
				if (btn != null)
				{
					
					if (DatabaseManager.IsInfoExist(listData.get(position)))
					{
						btn.setEnabled(false);
					}
					else
					{
						btn.setTag(listData.get(position));
						btn.setEnabled(true);
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Button btnClick = (Button) arg0;
								if (btnClick != null)
								{
									ServerInfo info = (ServerInfo) btnClick.getTag();
									if (DatabaseManager.AddServerInfo(info))
									{
										// Disabled after a successful add so the same device is
										// not added twice from this list.
										btnClick.setEnabled(false);
										
										if (_toast != null)
										{
											_toast.cancel();
											_toast = null;
										}
										_toast = Toast.makeText(getApplicationContext(), info.strName + " " + getString(R.string.toast_add_in_list), Toast.LENGTH_SHORT);
										_toast.setGravity(Gravity.CENTER, 0, 0);
										_toast.show();
									}
								}
							}
						});
					}
					
				}
			}
	         return view;
	       }
	  }
	
	/**
	 * Clears the result list and checks the network first. If the check itself throws, the search
	 * goes ahead. m_SearchID is raised before the thread starts, so the thread captures the new
	 * value and any older search ends.
	 */
	public void StartSearchDevice()
	{
		if (serverlistView != null)
		{
			serverlistView.setFooterDividersEnabled(true);
			serverlistView.setAdapter(null);
		}
		try
		{
			if(!Functions.isNetworkAvailable(getApplicationContext()))
			{
				if (_toast != null)
				{
					_toast.cancel();
					_toast = null;
				}
				_toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_network_unreachable), Toast.LENGTH_SHORT);
				_toast.setGravity(Gravity.CENTER, 0, 0);
				_toast.show();
				return;
			}
		}
		catch(Exception e)
		{
		}
		
		searchTitle.setText(getString(R.string.searching));
		
		m_SearchID++;
		searchDialog.show();
		BroadCastUdp broadcast = new BroadCastUdp("NVDEVQUERY^100");  
	    broadcast.start();
	}
	
	/**
	 * Dismissing the dialog also runs its listener, which raises m_SearchID. The extra increment
	 * here ends the running search even when the dialog was not showing.
	 */
	public void StopSearchDevice()
	{
		bIsSearching = false;
		if (searchDialog.isShowing())
		{
			searchDialog.dismiss();
		}
		m_SearchID++;
	}
	
    /**
     * Sends one text query to the limited broadcast address, then collects replies on the receive
     * port into a table keyed by the reply's MAC field. At the end it publishes the table through
     * searchResults and posts OK or FAIL, but only if the search is still current.
     */
    public class BroadCastUdp extends Thread {  

        final static int DEFAULT_SEND_PORT = 10003; 
        final static int DEFAULT_RECV_PORT = 10004; 
        final static int MULTICAST_SEND_PORT = 10001; 
        final static int MULTICAST_RECV_PORT = 10002; 
        final static int MAX_DATA_PACKET_LENGTH = 128; 
        final static String MULTICAST_GROUP_ADDRESS = "236.19.90.05"; 
        
        public BroadCastUdp(String dataString) {  
        }  
  
        @Override  
        public void run() {
        	String  searchCMD = "NVDEVQUERY^100";
        	DatagramSocket udpSocket = null;
        	// Keyed by MAC, so repeated replies from one device give a single entry.
        	Hashtable<String, ServerInfo> table = new Hashtable<String, ServerInfo>();
        	bIsSearching = true;
        	// Captured once. The receive loop and the final post compare it with the field.
        	int nSearchID = m_SearchID;
        	
        	byte queryBuffer[] = new byte[MAX_DATA_PACKET_LENGTH];
        	
        	if (true)
        	{
        		try {
        				// The query is sent from DEFAULT_SEND_PORT to the same port number at the
        				// destination. Replies are expected on DEFAULT_RECV_PORT.
        				udpSocket = new DatagramSocket(DEFAULT_SEND_PORT);
        				
        				DatagramPacket dataPack = new DatagramPacket(queryBuffer, MAX_DATA_PACKET_LENGTH);
        				byte data[] = searchCMD.getBytes();
        				//设置发送的数据
        				dataPack.setData(data);
        				//设置发送的长度
        				dataPack.setLength(data.length);
        				//设置发送的目标端口号
        				dataPack.setPort(DEFAULT_SEND_PORT);
        				InetAddress addr = InetAddress.getByName("255.255.255.255");
        				dataPack.setAddress(addr);
        				udpSocket.send(dataPack);
        			} catch (SocketException e)
        			{  
        				e.printStackTrace();
        			} catch (UnknownHostException e)
        			{  
        				e.printStackTrace();
        			} catch (IOException e)
        			{  
        				e.printStackTrace();
        			} finally {
        				// The send socket is closed here, but the variable stays non-null. The
        				// receive loop below tests that variable.
        				if (udpSocket != null)
        					udpSocket.close();
        			}
        		
            	DatagramSocket dataSocket = null;
            	try {
            		byte[] recvBuf = new byte[2048];
            		int nPort = 8800;
            		String strServer = null;
            		String strName = null;
            		String strMac = null;
            		boolean bIsMRMode = false;
            		String strUsername = "", strPassword = "";
            		int nIndex = 0;
            		dataSocket = new DatagramSocket(DEFAULT_RECV_PORT);
					// A one-second timeout makes receive throw SocketTimeoutException, which is an
					// IOException. The first second with no reply therefore ends the loop through
					// the IOException catch, and whatever has been collected is reported.
					dataSocket.setSoTimeout(1000);
					while (nSearchID == m_SearchID)
					{
						// At most 512 bytes of each datagram are taken into the 2048-byte buffer.
						DatagramPacket recvPack = new DatagramPacket(recvBuf, 512);
						if (udpSocket != null)
						{
	        				dataSocket.receive(recvPack);
	        				
	        				StringBuilder strBuilder = new StringBuilder();
	        				byte[] receiveData = recvPack.getData();
	        				// Bytes are turned into chars one by one until the packet length or
	        				// the first zero byte.
	        				for (int j = 0; j < recvPack.getLength() && receiveData[j] != 0; j++)
	        	            {
	        					strBuilder.append((char)receiveData[j]);
	        	            }
	        				// Only replies starting with one of the two result prefixes are
	        				// parsed. Split on '^', tokens 0 and 1 are the prefix itself, token 2
	        				// is the MAC, token 3 the address and token 9 the port. A reply counts
	        				// only if it has a twelfth token, at index 11.
	        				if (strBuilder.indexOf("NVDEVRESULT^100") == 0
	        						|| strBuilder.indexOf("NVDEVRESULT^200") == 0)
	        				{
	        					boolean bIsOK = false;
		        				StringTokenizer st = new StringTokenizer(strBuilder.toString(), "^");
		        			
		        				nIndex = 0;
			    				while(st.hasMoreTokens())
			    				{
			    					String strToken = st.nextToken();
			    					switch (nIndex) {
									case 2:
										strMac = strToken;
										break;
									case 3:
										strServer = strToken;
										
										// The name prefix follows the reply type, so a "100" reply
										// gives "IPC_" plus the address and a "200" reply gives
										// "AK_" plus the address.
										if (strBuilder.indexOf("NVDEVRESULT^100") == 0)
		        						{
											strName = "IPC_" + strServer;
		        						}
		        						else if (strBuilder.indexOf("NVDEVRESULT^200") == 0)
		        						{
		        							strName = "AK_" + strServer;
		        						}
		        						break;
									case 9:
										try {
											nPort = Integer.parseInt(strToken);
										} catch (Exception e ) {
											// A port token that does not parse falls back to 8800.
											nPort = 8800;
										}
										
										break;
										
									case 11:
										bIsOK = true;
										break;
									default:
										break;
									}
			    					nIndex ++;
			    				}
			    				
			    				if (bIsOK)
			    				{
			    					strUsername = "";
			    					strPassword = "";
		        					// Found devices get ID 0 and blank credentials. The user fills
		        					// in credentials by editing the entry after adding it.
		        					ServerInfo info = new ServerInfo(0, bIsMRMode, strName, strServer, nPort, strUsername, strPassword, strMac);
		        					// The first reply for a MAC is kept and later ones are
		        					// ignored.
		        					if (!table.containsKey(strMac))
		        					{
		        						table.put(strMac, info);
		        					}
			    				}
	        				}
						}
						else
						{
							break;
						}
					}
					
        		} catch (UnknownHostException e)
        		{
        			System.out.println("UnknownHostException");
        		}
        		catch (SocketException e)
        		{
        			System.out.println("SocketException");
        		}
        		catch (IOException e)
        		{
        			System.out.println("IOException");
        		}
        		finally
        		{
        			try {
        				if (dataSocket != null)
        					dataSocket.close();
        			} catch (Exception e) {
        				}
        		}
        	}
        	if (table != null && !table.isEmpty()  )
        	{
        		// The results are stored in the shared field before the message is sent, so the
        		// handler finds them when it runs.
        		searchResults = table.values().toArray();
        		Message msg = handler.obtainMessage();
        		msg.arg1 = VIEW_INDEX_SERVERLIST;
        		msg.arg2 = Defines.DEVICE_SEARCH_RESULT_OK;
        		// A search that was cancelled or replaced posts nothing, which leaves the screen
        		// as the newer action left it.
        		if (nSearchID == m_SearchID)
        		{
        			Bundle data = new Bundle();
        			msg.setData(data);
        			handler.sendMessage(msg);
        		}
        		
        	}
        	else
        	{
        		Message msg = handler.obtainMessage();
        		msg.arg1 = VIEW_INDEX_SERVERLIST;
        		msg.arg2 = Defines.DEVICE_SEARCH_RESULT_FAIL;
        		searchResults = null;
        		if (nSearchID == m_SearchID)
        		{
        			handler.sendMessage(msg);
        		}
        	}
        }  
    } 
    
    
	/**
	 * In normal mode, any entry in range is passed to startLogin. Clicks in delete mode are
	 * ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int selectIndex,
			long arg3) {
		System.out.println("onItemClick: " + selectIndex + ", " + arg3);
		if (m_nListMode == LIST_MODE_NORMAL)
		{
			if (listData != null && selectIndex >= 0 && selectIndex < listData.size())
			{
				ServerInfo info = listData.get(selectIndex);
				if (info.strUsername != null && info.strUsername.length() > 0)
				{
					startLogin(info);
				}
				else
				{
					startLogin(info);
				}
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int selectIndex, long arg3) {
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread. Both
	 * worker threads post to it, and arg1 selects a search result or a login result.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@SuppressWarnings("rawtypes")
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.arg1 == VIEW_INDEX_SERVERLIST)
			{
				System.out.println("DEVICE_SEARCH_RESULT");
				// Closes the search dialog before showing results. Its dismiss listener raises
				// m_SearchID, which ends any leftover search.
				StopSearchDevice();
				switch (msg.arg2) {
				case Defines.DEVICE_SEARCH_RESULT_OK:
					if (searchResults != null)
					{
						// The results replace listData, so DeviceSearchListAdapter positions line
						// up with them.
						listData.clear();
						for (int i = 0; i < searchResults.length; i++)
						{
							listData.add((ServerInfo)searchResults[i]);
						}
						updateSearchListView();

						
					}
					break;
				case Defines.DEVICE_SEARCH_RESULT_FAIL:
					searchTitle.setText(getString(R.string.has) + " 0 " + getString(R.string.device_found));	
					break;
				default:
					break;
				}
			}
			else if (msg.arg1 == HANDLE_MSG_CODE_LOGIN_RESULT)
			{
				// Dismissal raises m_loginID through the dialog's listener, so further fallback
				// attempts of this login post nothing.
				connectingDialog.dismiss();
				switch (msg.arg2) {
				case LOGIN_RESULT_CODE_FAIL_NET_DOWN:
					ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_NetError));
					break;
				case LOGIN_RESULT_CODE_FAIL_NET_POOL:
					ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_ConnectServerFailed));
					break;
				case LOGIN_RESULT_CODE_FAIL_SERVER_OFFLINE:
					ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_ConnectServerFailed));
					break;
				case LOGIN_RESULT_CODE_FAIL_VERIFY_FAILED:
					ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_VerifyFailed));
					break;
				case LOGIN_RESULT_CODE_FAIL_USER_NOEXIST:
					ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_UserNoExist));
					break;
				case LOGIN_RESULT_CODE_FAIL_PWD_ERROR:
					ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_PWDError));
					break;
				case LOGIN_RESULT_CODE_FAIL_OLD_VERSON:
					ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_Old_Version));
					break;
				case LOGIN_RESULT_CODE_SUCCESS:
					Bundle data = msg.getData();
					
					if (data == null)
					{
						ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_BadResult));
						break;
					}
					
					// Cleared so that stopping this activity after the hand-off posts no return
					// notification.
					mNotifyOnStop = false;
					
					// The thread's Bundle already holds server type, port, addresses, privilege
					// flags and channel count. The user's details are added, and the whole Bundle
					// becomes the play activity's extras before this activity finishes.
					data.putString("name", m_strName);
					data.putString("server", m_strServer);
					data.putString("username", m_strUsername);
					data.putString("password", m_strPassword);
					
					Intent intent = new Intent(NVPlayerLoginActivity.this, NVPlayerPlayActivity.class);
					intent.putExtras(data);
					startActivity(intent);
					NVPlayerLoginActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					NVPlayerLoginActivity.this.finish();
					break;
				default:
					ShowAlert(getString(R.string.alert_title_login_failed), getString(R.string.notice_Result_ConnectServerFailed));
					break;
				}
			}
		}

	};
	
	/**
	 * After the network check, raises m_loginID so any earlier login stops, shows the connecting
	 * dialog, and classifies the server as LAN IP, other IP or domain. The type decides which
	 * login paths LoginThread tries and in what order.
	 */
	public void startLogin(ServerInfo serverInfo)
	{
		if (serverInfo != null)
		{
			try
			{
				if(!Functions.isNetworkAvailable(getApplicationContext()))
				{
					if (_toast != null)
					{
						_toast.cancel();
						_toast = null;
					}
					_toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_network_unreachable), Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.CENTER, 0, 0);
					_toast.show();
					return;
				}
			}
			catch(Exception e)
			{
			}
			
			m_loginID++;
			connectingDialog.show();
			int nServerType;
			if (Functions.isIpAddress(serverInfo.strServer))
			{
				//It is IP Address;
				if (Functions.isLanIP(serverInfo.strServer))
				{
					nServerType = Defines.SERVER_TYPE_LANIP;
				}
				else
				{
					nServerType = Defines.SERVER_TYPE_IP;
				}
			}
			else
			{
				//It is domain name;
				if (!Functions.hasDot(serverInfo.strServer))
				{
					// A bare name without a dot gets a fixed domain suffix. This changes the
					// caller's ServerInfo in place, which may be an entry of listData.
					serverInfo.strServer = serverInfo.strServer + "." + "ddns.example";
				}
				nServerType = Defines.SERVER_TYPE_DOMAIN;
			}
			// Remembered for the success hand-off, which reads these fields rather than the
			// thread's copies.
			m_strServer = serverInfo.strServer;
			m_nPort = serverInfo.nPort;
			m_strUsername = serverInfo.strUsername;
			m_strPassword = serverInfo.strPassword;
			m_strName = serverInfo.strName;
			new LoginThread(handler, m_loginID, serverInfo.strServer, serverInfo.nPort, serverInfo.strUsername, serverInfo.strPassword, nServerType).start();
		}
	}
	
	
	/**
	 * Runs one login attempt chain off the UI thread. Between every step it compares its captured
	 * ID with m_loginID, and it stops without posting once the two differ.
	 */
	@SuppressLint("HandlerLeak")
	class LoginThread extends Thread {

		private Handler handler = null;
		private int m_ThreadLoginID = 0;
		private String m_ThreadServer = "123";
		private int m_ThreadPort = 5050;
		private String m_ThreadUsername = "admin";
		private String m_ThreadPassword = "admin";
		private int m_nServerType = Defines.SERVER_TYPE_IP;
		
		/**
		 * One buffer shared by all requests of this thread. Each request and each read zero-fills
		 * it first.
		 */
		byte[] buffer = new byte[LOGIN_COMMUNICATION_BUFFER_SIZE];

		public LoginThread(Handler handler, int loginID, String server, int port, String username, String password, int nServerType) {
			this.m_ThreadLoginID = loginID;
			this.handler = handler;
			this.m_ThreadServer = server;
			this.m_ThreadPort = port;
			this.m_ThreadUsername = username;
			this.m_ThreadPassword = password;
			this.m_nServerType = nServerType;
		}
		
		/**
		 * Connects to the given LAN address on the thread's port with a 5-second timeout and sends
		 * the same verify request as LoginFromServer. It reads the reply and splits the result
		 * value, but posts no message and returns only a status code.
		 */
		private int noticeLan(String strServer, int nPort)
		{
			OutputStream writer = null;
			InputStream reader = null;
			int nLoginCode = 0;
			int nResult = Defines.LOGIN_RESULT_CONN_FAIL;
			if (m_loginID == m_ThreadLoginID)
			{
				String ip = Functions.GetInetAddress(strServer);
				int port = m_ThreadPort;
				System.out.println("服务器:" + ip + ": " + port);
				
				Socket sSocket;
				try 
				{
					sSocket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(ip,port);
					System.out.println("RecvBufSize = " + sSocket.getReceiveBufferSize());
					sSocket.connect(socketAddress,5000);
					if (sSocket.isConnected())
					{
						writer = sSocket.getOutputStream();
						reader = sSocket.getInputStream();
					} else {
						nLoginCode = LOGIN_RESULT_CODE_FAIL_SERVER_OFFLINE;
					}
				} catch (UnknownHostException e)
				{
					System.out.println("服务器连接失败");
					return nResult;
				} catch (IOException | IllegalArgumentException e1)
				{
					System.out.println("服务器连接IO失败");
					return nResult;
				}
				if (m_loginID == m_ThreadLoginID && nLoginCode == 0)
				{
					nResult = Defines.LOGIN_RESULT_LOGIN_FAIL;

					int iDataType = USERVERIFY;
					int iDataSize = 100;
					
					// Request layout: command at offset 0, size 100 at 4, username bytes from 8,
					// password bytes from 58, and zeros up to 520 bytes.
					Arrays.fill(buffer, (byte)0);
					Functions.IntToBytes(iDataType, buffer,  0);
					Functions.IntToBytes(iDataSize, buffer, 4);
					
					System.arraycopy(m_ThreadUsername.getBytes(), 0, buffer, 8, m_ThreadUsername.getBytes().length);
					System.arraycopy(m_ThreadPassword.getBytes(), 0, buffer, 58, m_ThreadPassword.getBytes().length);
					
					System.out.println("发送登录指令" + m_ThreadUsername.length() + " : " + m_ThreadPassword.length() + ";" + m_ThreadUsername.getBytes().length + ":"+m_ThreadPassword.getBytes().length);
					
					try 
					{
						writer.write(buffer, 0 , LOGIN_COMMUNICATION_BUFFER_SIZE);
						writer.flush();
					} catch (IOException e)
					{
						try 
						{
							writer.close();
							reader.close();
						} catch (IOException e1)
						{
							e1.printStackTrace();
						}
					}
					
					System.out.println("接收登录结果");
					boolean bReadOK = false;
					Arrays.fill(buffer, (byte)0);
					
					// Polls available() up to five times, sleeping one second each time. If 520
					// bytes never arrive, bReadOK stays false and nothing is parsed.
					for (int i = 0; i < 5; i++)
					{
						try 
						{
							if (reader.available() < LOGIN_COMMUNICATION_BUFFER_SIZE)
							{
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
							
							reader.read(buffer, 0, LOGIN_COMMUNICATION_BUFFER_SIZE);
							bReadOK = true;
							break;
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
					if (bReadOK)
					{
						
						nResult = Defines.LOGIN_RESULT_FINISH;
						
						int nLoginResult = Functions.BytesToInt(buffer, 0);
						int nResultValue = Functions.BytesToInt(buffer, 8);
						
						int nMaxChannels = 0;
						
						if (nLoginResult == USERVERIFYRESULT)
						{
							
							// The result value packs a channel count into its hundreds. For
							// example, 1608 gives 16 channels and a remainder of 8.
							nMaxChannels = nResultValue / 100;  
							nResultValue = nResultValue - nMaxChannels * 100;
						}
						
						
					}
					try
					{
						sSocket.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				
			}
			return nResult;
		}
		
		/**
		 * Logs in through the MR server selected by Defines._MRServerIndex, with an 8-second
		 * connect timeout. The address used is recorded in Defines._MRServer, so run can pick the
		 * other index after a failure.
		 */
		private int LoginFromMRServer()
		{
			System.out.println("LoginFromMRServer");
			OutputStream writer = null;
			InputStream reader = null;
			int nLoginCode = 0;
			boolean bCTRL_PRI = false, bPLAYBACK_PRI = false, bRECEIVE_PRI = false, bNO_PRI = true;
			int nMaxChannels = 0;
			String strIP = "", strLanIP = "";
			boolean bInSameLan = false;
			int nResult = Defines.LOGIN_RESULT_CONN_FAIL;
			int nServerPort = m_ThreadPort;
			if (m_loginID == m_ThreadLoginID)
			{
				System.out.println("Functions.getMRServer ");
				String ip = Functions.getMRServer(Defines._MRServerIndex);
				int port = Defines._MRPort;
				Defines._MRServer = ip;
				System.out.println("服务器:" + ip + ": " + port);
				
				Socket sSocket;
				try 
				{
					sSocket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(ip,port);
					sSocket.connect(socketAddress,8000);
					if (sSocket.isConnected())
					{
						writer = sSocket.getOutputStream();
						reader = sSocket.getInputStream();
					} else {
						nLoginCode = LOGIN_RESULT_CODE_FAIL_SERVER_OFFLINE;
					}
				} catch (UnknownHostException e)
				{
					System.out.println("服务器连接失败 UnknownHostException");
					return nResult;
				} catch (IOException e1)
				{
					System.out.println("服务器连接失败 IOException");
					return nResult;
				}
				if (m_loginID == m_ThreadLoginID && nLoginCode == 0)
				{
					nResult = Defines.LOGIN_RESULT_LOGIN_FAIL;
					
					int iDataType = Defines.CMD_MR_LOGIN;
					int nPhoneType = Defines.PHONE_TYPE_ANDROID;

					// Request layout: command at 0, phone type at 4, target server text from 8,
					// target port as an int at 58, username from 62, password from 112, all within
					// 520 bytes.
					Arrays.fill(buffer, (byte)0);
					Functions.IntToBytes(iDataType, buffer,  0);
					Functions.IntToBytes(nPhoneType, buffer, 4);
					
					System.arraycopy(m_ThreadServer.getBytes(), 0, buffer, 8, m_ThreadServer.getBytes().length);
					Functions.IntToBytes(m_ThreadPort, buffer, 58);
					System.arraycopy(m_ThreadUsername.getBytes(), 0, buffer, 62, m_ThreadUsername.getBytes().length);
					System.arraycopy(m_ThreadPassword.getBytes(), 0, buffer, 112, m_ThreadPassword.getBytes().length);
					
					try 
					{
						writer.write(buffer, 0 , LOGIN_COMMUNICATION_BUFFER_SIZE);
						writer.flush();
					} catch (IOException e)
					{
						System.out.println("发送登录指令IO失败");
						try 
						{
							writer.close();
							reader.close();
						} catch (IOException e1)
						{
							e1.printStackTrace();
						}
						// This code is overwritten whenever a reply is later read and parsed. If
						// no reply arrives, it reaches the handler as a connect failure.
						nLoginCode = LOGIN_RESULT_CODE_FAIL_NET_POOL;
					}
					
					System.out.println("接收登录结果");
					boolean bReadOK = false;
					Arrays.fill(buffer, (byte)0);
					
					for (int i = 0; i < 5; i++)
					{
						try 
						{
							if (reader.available() < LOGIN_COMMUNICATION_BUFFER_SIZE)
							{
								try {
									System.out.println("waiting for datra-in for");
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
							
							reader.read(buffer, 0, LOGIN_COMMUNICATION_BUFFER_SIZE);
							bReadOK = true;
							break;
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
					if (bReadOK)
					{
						
						nResult = Defines.LOGIN_RESULT_FINISH;

						//数据格式如下：CMD，Result，ResultValue，IsInSameLan，strOfServerIPorDomainName，nPortOfIPorDomain，strOfLanIP
						int nLoginCMD = Functions.BytesToInt(buffer, 0);
						int nResultCode = Functions.BytesToInt(buffer, 4);
						int nResultValue = Functions.BytesToInt(buffer, 8);
						
						// Byte 12 is the same-LAN flag. Value 1 sets bInSameLan and triggers the
						// noticeLan call below.
						byte bIsInSameLan = buffer[12];
						
						int nLen = 0;
						// Reads the zero-terminated address text at offsets 13 to 44. If none of
						// those 32 bytes is zero, nLen stays 0 and the address is empty.
						for (int i = 0; i < 32; i++)
						{
							if (buffer[i+13] == 0)
							{
								nLen = i;
								break;
							}
						}

						byte[] strServerIP = new byte[nLen];
						Arrays.fill(strServerIP, (byte)0);
						System.arraycopy(buffer, 13, strServerIP, 0, nLen);
						
						// The port is an int at offset 45. The LAN address text follows at 49 and
						// is read the same way.
						nServerPort = Functions.BytesToInt(buffer, 45);
						nLen = 0;
						for (int i = 0; i < 32; i++)
						{
							if (buffer[i+49] == 0)
							{
								nLen = i;
								break;
							}
						}
						
						byte[] strServerLanIP = new byte[nLen];
						Arrays.fill(strServerLanIP, (byte)0);
						System.arraycopy(buffer, 49, strServerLanIP, 0, nLen);
						
						if (nLoginCMD == USERVERIFYRESULTMR)
						{
							if (nResultCode == Defines.VERIFY_RESULT_OK)
							{
								strIP = new String(strServerIP);
								strLanIP = new String(strServerLanIP);
								
								if (bIsInSameLan == 1)
								{
									bInSameLan = true;
									// Runs synchronously on this thread with the original port, so
									// the result message below is sent only after it finishes.
									noticeLan(strLanIP, m_ThreadPort);
									System.out.println("同一个局域网：" + "" + strLanIP + "; " );
								}
								
								// A negative value such as -1 gives 0 channels, since Java
								// division truncates, and a remainder of -1, which matches
								// VERIFY_FAILED.
								nMaxChannels = nResultValue / 100;  
								nResultValue = nResultValue - nMaxChannels * 100;	
								
								if (nResultValue == VERIFY_FAILED)
								{
									nLoginCode = LOGIN_RESULT_CODE_FAIL_VERIFY_FAILED;
								}
								else
								{
									if (nResultValue == USER_NOT_EXIST)
									{
										nLoginCode = LOGIN_RESULT_CODE_FAIL_USER_NOEXIST;
									}
									else if(nResultValue == PWD_ERROR)
									{
										nLoginCode = LOGIN_RESULT_CODE_FAIL_PWD_ERROR;
									}
									else
									{
										nLoginCode = LOGIN_RESULT_CODE_SUCCESS;
												
										// With a remainder of 8, only ctrl_pri becomes true.
										// bNO_PRI stays true because bit 2 is clear, and the
										// playback and receive masks do not match either.
										if ((nResultValue & NO_PRI) > 0)
										{
											bNO_PRI = false;
										}
										
										if ((nResultValue & CTRL_PRI) > 0)
										{
											bCTRL_PRI = true;
										}
										
										if ((nResultValue & PLAYBACK_PRI) > 0)
										{
											bPLAYBACK_PRI = true;
										}
										
										if ((nResultValue & RECEIVE_PRI) > 0)
										{
											bRECEIVE_PRI = true;
										}
									}
								}
							}
							else
							{
								// When the result code is not OK, only the old-version value maps
								// to a login code. Other values leave the code at 0, which the
								// handler shows as a connect failure.
								switch (nResultValue) {
								case Defines.VERIFY_DES_OLD_VERSERON:
									nLoginCode = LOGIN_RESULT_CODE_FAIL_OLD_VERSON;
									break;
								default:
									break;
								}
							}						
						}
					}				
					try
					{
						sSocket.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				// A result is posted whenever the connection was made and the attempt is still
				// current, even if no reply was read. A port outside 1 to 65535 falls back to the
				// thread's own port.
				if (m_loginID == m_ThreadLoginID)
				{
					System.out.println("login result : " + strIP +", " + strLanIP + " : " + nServerPort);
					if (nServerPort <= 0 || nServerPort >= 65536)
					{
						nServerPort = m_ThreadPort;
					}
					Message msg = handler.obtainMessage();
					msg.arg1 = HANDLE_MSG_CODE_LOGIN_RESULT;
					msg.arg2 = nLoginCode;
					Bundle data = new Bundle();
					data.putInt("server_type", m_nServerType);
					data.putInt("port", nServerPort);
					data.putBoolean("same_lan", bInSameLan);
					data.putString("str_ip", strIP);
					data.putString("str_lan_ip", strLanIP);
					data.putBoolean("no_pri", bNO_PRI);
					data.putBoolean("ctrl_pri", bCTRL_PRI);
					data.putBoolean("playback_pri", bPLAYBACK_PRI);
					data.putBoolean("receive_pri", bRECEIVE_PRI);
					data.putInt("max_chn", nMaxChannels);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
			
			return nResult;
		}
		
		
		/**
		 * Connects directly to the resolved server with a 5-second timeout, sends the verify
		 * request and parses the reply the same way as the MR path. It returns CONN_FAIL only when
		 * the connect throws or the attempt is already stale, which lets run try the next path.
		 */
		private int LoginFromServer()
		{
			System.out.println("LoginFromServer");
			OutputStream writer = null;
			InputStream reader = null;
			int nLoginCode = 0;
			boolean bCTRL_PRI = false, bPLAYBACK_PRI = false, bRECEIVE_PRI = false, bNO_PRI = true;
			int nMaxChannels = 0;
			int nResult = Defines.LOGIN_RESULT_CONN_FAIL;
			if (m_loginID == m_ThreadLoginID)
			{
				String ip = Functions.GetInetAddress(m_ThreadServer);
				int port = m_ThreadPort;
				System.out.println("服务器:" + ip + ": " + port);
				
				Socket sSocket;
				try 
				{
					sSocket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(ip,port);
					System.out.println("RecvBufSize = " + sSocket.getReceiveBufferSize());
					sSocket.connect(socketAddress,5000);
					if (sSocket.isConnected())
					{
						writer = sSocket.getOutputStream();
						reader = sSocket.getInputStream();
					} else {
						nLoginCode = LOGIN_RESULT_CODE_FAIL_SERVER_OFFLINE;
					}
				} catch (UnknownHostException e)
				{
					System.out.println("服务器连接失败");
					return nResult;
				} catch (IOException | IllegalArgumentException e1)
				{
					System.out.println("服务器连接IO失败");
					return nResult;
				}
				if (m_loginID == m_ThreadLoginID && nLoginCode == 0)
				{
					nResult = Defines.LOGIN_RESULT_LOGIN_FAIL;

					int iDataType = USERVERIFY;
					int iDataSize = 100;
					
					Arrays.fill(buffer, (byte)0);
					Functions.IntToBytes(iDataType, buffer,  0);
					Functions.IntToBytes(iDataSize, buffer, 4);
					
					System.arraycopy(m_ThreadUsername.getBytes(), 0, buffer, 8, m_ThreadUsername.getBytes().length);
					System.arraycopy(m_ThreadPassword.getBytes(), 0, buffer, 58, m_ThreadPassword.getBytes().length);
					
					System.out.println("发送登录指令" + m_ThreadUsername.length() + " : " + m_ThreadPassword.length() + ";" + m_ThreadUsername.getBytes().length + ":"+m_ThreadPassword.getBytes().length);
					
					try 
					{
						writer.write(buffer, 0 , LOGIN_COMMUNICATION_BUFFER_SIZE);
						writer.flush();
					} catch (IOException e)
					{
						try 
						{
							writer.close();
							reader.close();
						} catch (IOException e1)
						{
							e1.printStackTrace();
						}
						nLoginCode = LOGIN_RESULT_CODE_FAIL_NET_POOL;
					}
					
					System.out.println("接收登录结果");
					boolean bReadOK = false;
					Arrays.fill(buffer, (byte)0);
					
					for (int i = 0; i < 5; i++)
					{
						try 
						{
							if (reader.available() < LOGIN_COMMUNICATION_BUFFER_SIZE)
							{
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
							
							reader.read(buffer, 0, LOGIN_COMMUNICATION_BUFFER_SIZE);
							bReadOK = true;
							break;
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
					if (bReadOK)
					{
						
						nResult = Defines.LOGIN_RESULT_FINISH;
						
						// The reply holds the command at offset 0 and the packed result value at
						// offset 8. Offset 4 is not read on this path.
						int nLoginResult = Functions.BytesToInt(buffer, 0);
						int nResultValue = Functions.BytesToInt(buffer, 8);
						
						
						if (nLoginResult == USERVERIFYRESULT)
						{
							
							nMaxChannels = nResultValue / 100;  
							nResultValue = nResultValue - nMaxChannels * 100;
							
							if (nResultValue == VERIFY_FAILED)
							{
								nLoginCode = LOGIN_RESULT_CODE_FAIL_VERIFY_FAILED;
							}
							else
							{
								if (nResultValue == USER_NOT_EXIST)
								{
									nLoginCode = LOGIN_RESULT_CODE_FAIL_USER_NOEXIST;
								}
								else if(nResultValue == PWD_ERROR)
								{
									nLoginCode = LOGIN_RESULT_CODE_FAIL_PWD_ERROR;
								}
								else
								{
									nLoginCode = LOGIN_RESULT_CODE_SUCCESS;
											
									if ((nResultValue & NO_PRI) > 0)
									{
										bNO_PRI = false;
									}
									
									if ((nResultValue & CTRL_PRI) > 0)
									{
										bCTRL_PRI = true;
									}
									
									if ((nResultValue & PLAYBACK_PRI) > 0)
									{
										bPLAYBACK_PRI = true;
									}
									
									if ((nResultValue & RECEIVE_PRI) > 0)
									{
										bRECEIVE_PRI = true;
									}
								}
							}
						}
					}
					try
					{
						sSocket.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				if (m_loginID == m_ThreadLoginID)
				{
					Message msg = handler.obtainMessage();
					msg.arg1 = HANDLE_MSG_CODE_LOGIN_RESULT;
					msg.arg2 = nLoginCode;
					Bundle data = new Bundle();
					data.putInt("server_type", m_nServerType);
					data.putInt("port", m_ThreadPort);
					// Direct logins report same_lan only for the LAN IP type. Both address fields
					// carry the resolved address, because no separate LAN address is known.
					if (m_nServerType == Defines.SERVER_TYPE_LANIP)
					{
						data.putBoolean("same_lan", true);
					}
					else
					{
						data.putBoolean("same_lan", false);
					}
					data.putString("str_ip", ip);
					data.putString("str_lan_ip", ip);
					data.putBoolean("no_pri", bNO_PRI);
					data.putBoolean("ctrl_pri", bCTRL_PRI);
					data.putBoolean("playback_pri", bPLAYBACK_PRI);
					data.putBoolean("receive_pri", bRECEIVE_PRI);
					data.putInt("max_chn", nMaxChannels);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
			
			return nResult;
		}
		
		/**
		 * Chooses the fallback order. A LAN IP tries only the direct login. A domain tries the MR
		 * server, then the MR server at the other index, then the direct login. Any other IP tries
		 * the direct login, then the MR server. The offline failure is posted only after every
		 * path in the chain has failed to connect.
		 */
		@Override
		public void run()
		{
			if (m_nServerType == Defines.SERVER_TYPE_LANIP)
			{
				System.out.println("LOGIN:　局域网IP: " + m_ThreadServer);
				if(LoginFromServer() == Defines.LOGIN_RESULT_CONN_FAIL)
				{
					Message msg = handler.obtainMessage();
					msg.arg1 = HANDLE_MSG_CODE_LOGIN_RESULT;
					msg.arg2 = LOGIN_RESULT_CODE_FAIL_SERVER_OFFLINE;
					handler.sendMessage(msg);
				}
			}
			else if (m_nServerType == Defines.SERVER_TYPE_DOMAIN)
			{
				System.out.println("LOGIN:　域名: " + m_ThreadServer);
				if(LoginFromMRServer() == Defines.LOGIN_RESULT_CONN_FAIL)
				{
					if(m_loginID == m_ThreadLoginID)
					{
						// Picks the other MR server index based on the address recorded by the
						// failed attempt, before retrying.
						if (Defines._MRServer == "203.0.113.10")
						{
							Defines._MRServerIndex = 2;
						}
						else
						{
							Defines._MRServerIndex = 1;
						}
						if(LoginFromMRServer() == Defines.LOGIN_RESULT_CONN_FAIL)
						{
							if(m_loginID == m_ThreadLoginID)
							{
								if (LoginFromServer() == Defines.LOGIN_RESULT_CONN_FAIL)
								{
									if(m_loginID == m_ThreadLoginID)
									{
										Message msg = handler.obtainMessage();
										msg.arg1 = HANDLE_MSG_CODE_LOGIN_RESULT;
										msg.arg2 = LOGIN_RESULT_CODE_FAIL_SERVER_OFFLINE;
										handler.sendMessage(msg);
									}
								}
							}
						}
					}
				}
			}
			else
			{
				System.out.println("LOGIN:　互联网IP: " + m_ThreadServer);
				if(LoginFromServer() == Defines.LOGIN_RESULT_CONN_FAIL)
				{
					if(m_loginID == m_ThreadLoginID)
					{
						if(LoginFromMRServer() == Defines.LOGIN_RESULT_CONN_FAIL)
						{
							if(m_loginID == m_ThreadLoginID)
							{
								Message msg = handler.obtainMessage();
								msg.arg1 = HANDLE_MSG_CODE_LOGIN_RESULT;
								msg.arg2 = LOGIN_RESULT_CODE_FAIL_SERVER_OFFLINE;
								handler.sendMessage(msg);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * When nothing has focus, getCurrentFocus returns null. The resulting exception is caught and
	 * the call does nothing.
	 */
	public void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().
	            getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
		case R.id.login_cancel:
			loginPageDialog.dismiss();
			break;
		case R.id.login:
			// Raised before the fields are checked, so any login already in flight is dropped even
			// if validation then fails.
			m_loginID++;

			String strServer = null, strPort = null, strUsername = null, strPassword = null;
			strServer = m_letServer.getText().toString().trim();
			strPort = m_letPort.getText().toString().trim();
			strUsername = m_letUsername.getText().toString().trim();
			strPassword = m_letPassword.getText().toString();
			if (strServer == null || strServer.length() == 0)
			{
				ShowAlert(getString(R.string.alert_title), getString(R.string.notice_DomainIsNULL));
				return;
			}
			if (strPort == null || strPort.length() == 0)
			{
				ShowAlert(getString(R.string.alert_title), getString(R.string.notice_PortIsNULL));
				return;
			}
			if (strUsername == null || strUsername.length() == 0)
			{
				ShowAlert(getString(R.string.alert_title), getString(R.string.notice_UsernameIsNULL));
				return;
			}
			loginPageDialog.dismiss();
			// A manual login uses the server text as the name and a placeholder MAC. The entry
			// goes to preferences before logging in so the dialog is prefilled next time.
			ServerInfo info = new ServerInfo(0, false, strServer, strServer, Integer.parseInt(strPort), strUsername, strPassword, "00:00:00:00");
			writeLoginRecord(info);
			startLogin(info);
			break;
		case R.id.serverlist_play:
			// Opens the login dialog only if it is not already showing. Its show listener binds
			// and fills the fields.
			if (loginPageDialog != null && !loginPageDialog.isShowing())
			{
				loginPageDialog.show();
			}
			break;
		case R.id.serverlist_add:
			// Opens the add form. The position argument is ignored for add.
			ShowDeviceEditView(DEVICE_EDIT_TYPE_ADD, 0);
			break;
		case R.id.serverlist_edit:
			// Toggles delete mode. An empty list stays in normal mode and shows a toast. Entering
			// delete mode disables add, play and search until the button is pressed again.
			if (m_nListMode == LIST_MODE_NORMAL)
			{
				if (listData == null || listData.size() == 0)
				{
					m_nListMode = LIST_MODE_NORMAL;
					
					btnAddServer.setEnabled(true);
					tvBtnPlay.setEnabled(true);
					tvBtnSearch.setEnabled(true);
					btnItemEdit.setText(getString(R.string.btn_edit_items));
	
					updateListView();
					if (_toast != null)
					{
						_toast.cancel();
						_toast = null;
					}
					_toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_list_is_null), Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.CENTER, 0, 0);
					_toast.show();
				}
				else
				{
					m_nListMode = LIST_MODE_DELETE;
					btnAddServer.setEnabled(false);
					tvBtnPlay.setEnabled(false);
					tvBtnSearch.setEnabled(false);
					btnItemEdit.setText(getString(R.string.btn_delete_items_OK));
	
					updateListView();
				}
			}
			else if (m_nListMode == LIST_MODE_DELETE)
			{
				m_nListMode = LIST_MODE_NORMAL;
				
				btnAddServer.setEnabled(true);
				tvBtnPlay.setEnabled(true);
				tvBtnSearch.setEnabled(true);
				btnItemEdit.setText(getString(R.string.btn_edit_items));

				updateListView();
			}
			break;
		case R.id.serverlist_search:
			ShowSearchView();
			break;
		case R.id.searchlist_back:
			ShowServerList();
			break;
		case R.id.searchlist_research:
			StartSearchDevice();
			break;
		case R.id.btn_device_edit_save:
		{	
			
			// The password is not trimmed, while the other fields are, so leading or trailing
			// spaces in it are kept.
			String strName = m_letAddName.getText().toString().trim();
			strServer = m_letAddServer.getText().toString().trim();
			strPort = m_letAddPort.getText().toString().trim();
			strUsername = m_letAddUsername.getText().toString().trim();
			strPassword = m_letAddPassword.getText().toString();
			
			if (strServer == null || strServer.length() == 0)
			{
				ShowAlert(getString(R.string.alert_title), getString(R.string.notice_DomainIsNULL));
				return;
			}
			if (strPort == null || strPort.length() == 0)
			{
				ShowAlert(getString(R.string.alert_title), getString(R.string.notice_PortIsNULL));
				return;
			}
			if (strUsername == null || strUsername.length() == 0)
			{
				ShowAlert(getString(R.string.alert_title), getString(R.string.notice_UsernameIsNULL));
				return;
			}
			
			int nPort = Integer.parseInt(strPort);
			// An empty name falls back to the server text, matching the hint shown while typing.
			if (strName.length() <= 0)
			{
				strName = strServer;
			}
			if (m_nEditType == DEVICE_EDIT_TYPE_ADD)
			{
				
				// New entries are passed with ID -1. The list is rebuilt from the database
				// afterwards, so it shows what was actually stored.
				ServerInfo serverinfo = new ServerInfo(-1, false, strName, strServer, nPort, strUsername, strPassword);
				addServerInfo(serverinfo);
			}
			else if (m_nEditType == DEVICE_EDIT_TYPE_MODIFY)
			{
				
				if (m_nEditPosition >= 0 && m_nEditPosition < listData.size())
				{
					// The listData entry is changed in place and then written to the database.
					// ShowServerList below reloads from the database either way.
					ServerInfo serverinfo = listData.get(m_nEditPosition);
					if (serverinfo != null)
					{
						serverinfo.strName = strName;
						serverinfo.strServer = strServer;
						serverinfo.nPort = nPort;
						serverinfo.strUsername = strUsername;
						serverinfo.strPassword = strPassword;
						modifyServerInfo(serverinfo);
					}
				}
			}
			
			// Returns to the list whether or not the database call succeeded.
			ShowServerList();
			break;
		}
		case R.id.btn_device_edit_cancel:
			ShowServerList();
			break;
		default:
			break;
		}
	}
	
}
