package gps.tracker.beacon.pro;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bratevik.vialatm_utils.BadgeUtil;
import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.LoggerUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    // MAIN MENU IDENTIFIERS
    //------------------------------------------------------------------------------------
    public static final int idMenuHome = 0;
    public static final int idMenuMap = 1;
    public static final int idMenuTracks = 2;
    public static final int idMenuShare = 3;
    public static final int idMenuGroup = 4;
    public static final int idMenuZone = 5;
    public static final int idMenuSettings = 6;
    public static final int idMenuAbout = 7;
    //------------------------------------------------------------------------------------
    // FRAGMENT IDENTIFIERS
    //------------------------------------------------------------------------------------
    public static final int idFragmentHome = 0;
    public static final int idFragmentHistory = 1;
    public static final int idFragmentSettings = 2;
    public static final int idFragmentMapOsmdroid = 4;
    public static final int idFragmentShare = 5;
    public static final int idFragmentGroup = 6;
    public static final int idFragmentAbout = 7;
    public static final int idFragmentMessageMap = 8;
    public static final int idFragmentMessageImage = 9;
    public static final int idFragmentMessageText = 10;
    public static final int idFragmentSettingsAdvanced = 11;
    public static final int idFragmentSettingsTracker = 12;
    public static final int idFragmentSettingsFilter = 13;
    public static final int idFragmentSendMessage = 14;
    public static final int idFragmentSettingsMessages = 15;
    public static final int idFragmentZone = 16;
    public static final int idFragmentMessagePhoto = 17;
    //------------------------------------------------------------------------------------
    private int idFragmentOnScreen = -1;
    private int idFragmentBackSend = idFragmentHome;
    //------------------------------------------------------------------------------------
    private static MainActivity instance = null;
    private Fragment selectedFragment = null;
    //------------------------------------------------------------------------------------
    private Menu MENU = null;
    private Toolbar toolbar = null;
    private ActionBarDrawerToggle toggle = null;
    private NavigationView navigationView = null;
    private Button but_start_stop  = null;
    private int CURRENT_STATE = -1;
    //------------------------------------------------------------------------------------
    // Android M permissions
    public static final int PERM_REQUEST_ID = 12;
    public static final int MIN_PERM_REQ_OS = Build.VERSION_CODES.M;
    //------------------------------------------------------------------------------------
    public static int COUNT_LOCKED_PERMISSIONS = 0;
    //------------------------------------------------------------------------------------
    private static boolean app_invisible = true;
    //------------------------------------------------------------------------------------
    private Timer timer = null;
    private TimerTask timerTask = null;
    //------------------------------------------------------------------------------------
    public static final MainActivity getInstance(){
        return(instance);
    }
    //------------------------------------------------------------------------------------
    private DialogInterface.OnClickListener exitFromCreateMessage =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(id == DialogInterface.BUTTON_POSITIVE){
                        displayFragment(idFragmentBackSend);
                    }
                }
            };
    //------------------------------------------------------------------------------------
    private DialogInterface.OnClickListener turnOffBeacon =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(id == DialogInterface.BUTTON_POSITIVE){
                        navigationView.getMenu().findItem( R.id.nav_beacon ).
                                setTitle(MainActivity.this.getString(R.string.menu_beacon_on));
                        Settings.setBeaconEnabled(getBaseContext(), false);
                    }
                }
            };
    //------------------------------------------------------------------------------------
    private BroadcastReceiver MainActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int actid = MainUtil.getActionIdent(intent.getAction());
            if (actid >= 0) {
                switch (actid) {
                    case MainUtil.ID_APP_TRACK_GPS_STATE_SWITCHER: {
                        boolean start_state = !Settings.isTrackMode(context);
                        if(start_state && !SupervisorGPS.getInstance(context).isAnyAvailableProvider(context)){
                            DialogGeneral.open(instance, context.getString(R.string.no_location_providers));
                        }else {
                            SupervisorGPS.getInstance(context).setTrackingState(!(Settings.isTrackMode(context)));
                        }
                        break;
                    }
                    case MainUtil.ID_TRACK_GPS_STATE_CHANGED: {
                        refreshFragmentInfo();

                        // determine stop/start mode
                        int current_state = Settings.isTrackMode(getBaseContext()) ? 1 : 0;
                        if(current_state != CURRENT_STATE){
                            if(current_state == 1) // TRACK MODE
                            {
                                // slide menu
                                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

                                setStartButton(false);
                                stopGpsDetector();
                                startTrackingTimer();
                            }else{
                                setStartButton(true);
                                startGpsDetector(1);
                                stopTrackingTimer();
                            }

                            //-----------------------------------------------------------
                            if(idFragmentOnScreen == idFragmentMapOsmdroid){
                                refreshMap();
                            }
                            //-----------------------------------------------------------
                            CURRENT_STATE = current_state;
                        }
                        break;
                    }
                    case MainUtil.ID_GPS_CHANGED: {
                        if(idFragmentOnScreen == idFragmentMapOsmdroid || idFragmentOnScreen == idFragmentSendMessage) {
                            refreshMap();
                        }else if(idFragmentOnScreen == idFragmentHome) {
                            refreshFragmentInfo();
                        }
                        break;
                    }
                    case MainUtil.ID_LAYOUT_MAP:{
                        FragmentMapOsmdroid.getInstance().setBounds();
                        break;
                    }
                }
            }
        }
    };
    //------------------------------------------------------------------------------------
    public final void displayFragment(int fragment_id){
        Fragment fr = null;
        String new_title = null;
        switch (fragment_id)
        {
            case idFragmentHome:{
                navigationView.getMenu().getItem(idMenuHome).setChecked(true);
                fr = FragmentHome.getInstance();
                new_title = getBaseContext().getString(R.string.home);
                break;
            }
            case idFragmentSettings:{
                navigationView.getMenu().getItem(idMenuSettings).setChecked(true);
                fr = FragmentSettingsBasic.getInstance();
                new_title = getBaseContext().getString(R.string.settings);
                break;
            }
            case idFragmentAbout:{
                navigationView.getMenu().getItem(idMenuAbout).setChecked(true);
                fr = FragmentAbout.getInstance();
                new_title = getBaseContext().getString(R.string.about);
                break;
            }
            case idFragmentHistory:{
                navigationView.getMenu().getItem(idMenuTracks).setChecked(true);
                fr = FragmentHistory.getInstance();
                new_title = getBaseContext().getString(R.string.tracks);
                break;
            }
            case idFragmentMapOsmdroid:{
                navigationView.getMenu().getItem(idMenuMap).setChecked(true);
                fr = FragmentMapOsmdroid.getInstance();
                new_title = getBaseContext().getString(R.string.map);
                break;
            }
            case idFragmentShare: {
                navigationView.getMenu().getItem(idMenuShare).setChecked(true);
                fr = FragmentShare.getInstance();
                new_title = getBaseContext().getString(R.string.share);
                break;
            }
            case idFragmentGroup: {
                navigationView.getMenu().getItem(idMenuGroup).setChecked(true);
                fr = FragmentGroup.getInstance();
                new_title = getBaseContext().getString(R.string.group);
                break;
            }
            case idFragmentMessageText:{
                navigationView.getMenu().getItem(idMenuHome).setChecked(true);
                fr = FragmentMessageText.getInstance();
                break;
            }
            case idFragmentMessagePhoto:{
                navigationView.getMenu().getItem(idMenuHome).setChecked(true);
                fr = FragmentMessagePhoto.getInstance();
                break;
            }
            case idFragmentMessageMap:{
                navigationView.getMenu().getItem(idMenuHome).setChecked(true);
                fr = FragmentMessageMap.getInstance();
                break;
            }
            case idFragmentMessageImage:{
                navigationView.getMenu().getItem(idMenuHome).setChecked(true);
                fr = FragmentMessageImage.getInstance();
                break;
            }
            case idFragmentSettingsAdvanced:{
                navigationView.getMenu().getItem(idMenuSettings).setChecked(true);
                fr = FragmentSettingsAdvanced.getInstance();
                new_title = getBaseContext().getString(R.string.tech_settings);
                break;
            }
            case idFragmentSettingsTracker:{
                navigationView.getMenu().getItem(idMenuSettings).setChecked(true);
                fr = FragmentSettingsTracker.getInstance();
                new_title = getBaseContext().getString(R.string.tracker_title);
                break;
            }
            case idFragmentSettingsMessages:{
                navigationView.getMenu().getItem(idMenuSettings).setChecked(true);
                fr = FragmentSettingsMessages.getInstance();
                new_title = getBaseContext().getString(R.string.message_templates);
                break;
            }
            case idFragmentZone: {
                navigationView.getMenu().getItem(idMenuZone).setChecked(true);
                fr = FragmentZone.getInstance();
                new_title = getBaseContext().getString(R.string.favorite_zones);
                break;
            }
            case idFragmentSettingsFilter:{
                navigationView.getMenu().getItem(idMenuSettings).setChecked(true);
                fr = FragmentSettingsFilter.getInstance();
                new_title = getBaseContext().getString(R.string.filter_title);
                break;
            }
            case idFragmentSendMessage:{
                fr = FragmentSendMessage.getInstance();
                new_title = getBaseContext().getString(R.string.message);
                break;
            }
        }
        if(fr != null){
            try {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, fr);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                idFragmentOnScreen = fragment_id;
                selectedFragment = fr;
                if(new_title!=null){
                    toolbar.setTitle( new_title );
                }
            }catch (Exception er){
                LoggerUtil.log("switch to fragment " + new_title);
                LoggerUtil.log(er);
            }
        }
    }
    //------------------------------------------------------------------------------------
    public void setTitle(String title){
        toolbar.setTitle( title );
    }
    //------------------------------------------------------------------------------------
    private void setStartButton(boolean state){
        if(state){
            but_start_stop.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_start,0);
            but_start_stop.setText("START TRACKING");
            but_start_stop.setTextColor( getResources().getColor(R.color.vialatmText) );
        }else{
            but_start_stop.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_stop,0);
            but_start_stop.setText("STOP TRACKING");
            but_start_stop.setTextColor( getResources().getColor(R.color.vialatmAccent) );
        }
    }
    //------------------------------------------------------------------------------------
    public final void toolbarMenuIconVisible(boolean state){
        if(state){
            toggle.setDrawerIndicatorEnabled(true);
        }else{
            toggle.setDrawerIndicatorEnabled(false);
        }
    }
    //------------------------------------------------------------------------------------
    public final void processBackButton(){
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else
        if(idFragmentOnScreen == idFragmentSettingsAdvanced ||
            idFragmentOnScreen == idFragmentSettingsTracker ||
                idFragmentOnScreen == idFragmentSettingsMessages ||
                idFragmentOnScreen == idFragmentSettingsFilter){
            displayFragment(idFragmentSettings);
        }else
        if(idFragmentOnScreen == idFragmentMapOsmdroid){
            int mode = FragmentMapOsmdroid.getInstance().getMapMode();
            switch (mode)
            {
                case FragmentMapOsmdroid.MAP_MODE_NORMAL:{
                    displayFragment(idFragmentHome);
                    break;
                }
                case FragmentMapOsmdroid.MAP_MODE_TRACK:{
                    displayFragment(idFragmentHistory);
                    break;
                }
                case FragmentMapOsmdroid.MAP_MODE_PHOTO:{
                    displayFragment(idFragmentMessagePhoto);
                    break;
                }
            }
        }else
        if(idFragmentOnScreen == idFragmentSendMessage)
        {
            if(FragmentSendMessage.getInstance().isDataEntered()) {
                DialogGeneral.open(this, exitFromCreateMessage, getString(R.string.crtmsg_confirm_exit) );
            }else{
                displayFragment(idFragmentBackSend);
            }
        }else
        if(idFragmentOnScreen == idFragmentHome){
            // clear unread notify
            BadgeUtil.setBadgeCounter(getBaseContext(), 0);
            finish();
        }else{ // go to main menu
            displayFragment(idFragmentHome);
        }
    }
    //------------------------------------------------------------------------------------
	@Override
	public final void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
        instance = this;
		setContentView(R.layout.main_activity);

        //---------------------------------------------------------------
        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //---------------------------------------------------------------
        // manage slide menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close){
            @Override
            public void onDrawerOpened(View drawerView) {
                if(idFragmentOnScreen == idFragmentMapOsmdroid) {
                    FragmentMapOsmdroid.getInstance().displayZoomControl(false);
                }
                super.onDrawerOpened(drawerView);
            }
            @Override
            public void onDrawerStateChanged(int newState) {
                if(idFragmentOnScreen == idFragmentMapOsmdroid) {
                    FragmentMapOsmdroid.getInstance().displayZoomControl(false);
                }
                super.onDrawerStateChanged(newState);
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        toggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!toggle.isDrawerIndicatorEnabled()) {
                    processBackButton();
                }
            }
        });

        //---------------------------------------------------------------
        // manage navigation menu
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //---------------------------------------------------------------
        // button
        but_start_stop = (Button)findViewById(R.id.imgStartStop2);
        but_start_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Settings.isTrackMode(getBaseContext()) || MainUtil.isTrackingPermitted(getBaseContext(), true)) {
                    getBaseContext().sendBroadcast(new Intent(MainUtil.ACTION_APP_TRACK_GPS_STATE_SWITCHER));
                }
            }
        });

        //---------------------------------------------------------------
        // display beacon state
        if(Settings.isBeaconEnabled(getBaseContext())){
            navigationView.getMenu().findItem( R.id.nav_beacon ).setTitle(getString(R.string.menu_beacon_off));
        }else{
            navigationView.getMenu().findItem( R.id.nav_beacon ).setTitle(getString(R.string.menu_beacon_on));
        }

        //---------------------------------------------------------------
        // enable emulator
        try {
            String imei = Settings.getDeviceIMEI(getBaseContext());
            if (imei != null && imei.equals("V354466079953019")) {
                Settings.isEmulator(getBaseContext());
                navigationView.getMenu().findItem(R.id.nav_emulator).setVisible(true);
                if (Settings.isEmulator(getBaseContext())) {
                    navigationView.getMenu().findItem(R.id.nav_emulator).setTitle("Emulator OFF");
                } else {
                    navigationView.getMenu().findItem(R.id.nav_emulator).setTitle("Emulator ON");
                }
            }
        }catch (Exception er){
        }

        //----------------------------------------------------------
        // Android M, get permissions by user
        if (Build.VERSION.SDK_INT >= MIN_PERM_REQ_OS) {
            MainActivity.COUNT_LOCKED_PERMISSIONS = 0;
            ArrayList<String> permission_list = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.VIBRATE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.INTERNET);
            }
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECEIVE_BOOT_COMPLETED)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
            }
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.ACCESS_WIFI_STATE);
            }
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (permission_list.size() > 0) {
                MainActivity.COUNT_LOCKED_PERMISSIONS = permission_list.size();
                String[] permArr = new String[permission_list.size()];
                permArr = permission_list.toArray(permArr);
                ActivityCompat.requestPermissions(this, permArr, PERM_REQUEST_ID);
            }
        }
        // detect screen on/off state
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(ScreenActivityReceiver, filter);
        //------------------------------------------------------------------------------------
        displayFragment(idFragmentHome);
	}
    //------------------------------------------------------------------------------------
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        item.setChecked(false);

        // slide menu
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

        if (id == R.id.nav_home) {
            displayFragment(idFragmentHome);
        } else if (id == R.id.nav_tracks) {
            displayFragment(idFragmentHistory);
        } else if (id == R.id.nav_zones) {
            displayFragment(idFragmentZone);
        } else if (id == R.id.nav_share) {
            displayFragment(idFragmentShare);
        } else if (id == R.id.nav_group) {
            displayFragment(idFragmentGroup);
        } else if (id == R.id.nav_about) {
            displayFragment(idFragmentAbout);
        } else if (id == R.id.nav_settings) {
            displayFragment(idFragmentSettings);
        } else if (id == R.id.nav_beacon) {
            if(Settings.isBeaconEnabled(getBaseContext())){
                DialogGeneral.open(this, turnOffBeacon, getString(R.string.beacon_enabled_sum) );
            }else{
                Settings.setBeaconEnabled(getBaseContext(), true);
                navigationView.getMenu().findItem( R.id.nav_beacon ).setTitle(getString(R.string.menu_beacon_off));
            }
        } else if (id == R.id.nav_emulator) {
            boolean emulator_state = Settings.isEmulator(getBaseContext()) ? false : true;
            Settings.setEmulator(getBaseContext(), emulator_state);
            if (emulator_state) {
                navigationView.getMenu().findItem(R.id.nav_emulator).setTitle("Emulator OFF");
            } else {
                navigationView.getMenu().findItem(R.id.nav_emulator).setTitle("Emulator ON");
            }
        }else if(id == R.id.nav_map) {
            displayFragment(idFragmentMapOsmdroid);
        }

        return true;
    }
    //------------------------------------------------------------------------------------
    @Override
    public final void  onResume(){
        super.onResume();

        app_invisible = false;
        setProgressBar(false);

        if(COUNT_LOCKED_PERMISSIONS == 0) {
            if (!Settings.isBeaconMode(getBaseContext())) {
                AlarmReceiver.setRepeatedAlarm(getBaseContext(), "ONLINE");
            } else {
                if (!Settings.isTrackMode(getBaseContext())) {
                    if (AlarmReceiver.isNeedToRestartAlarm(getBaseContext())) {
                        AlarmReceiver.setRepeatedAlarm(getBaseContext(), "RESTART");
                    }
                }
            }
        }

        //-------------------------------------
        stopTrackingTimer();

        //-------------------------------------
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainUtil.ACTION_APP_TRACK_GPS_STATE_SWITCHER);
        filter.addAction(MainUtil.ACTION_TRACK_GPS_STATE);
        filter.addAction(MainUtil.ACTION_LAYOUT_MAP);
        filter.addAction(MainUtil.ACTION_GPS_CHANGED);

        registerReceiver(MainActivityReceiver, filter);

        refreshFragmentInfo();
        //-------------------------------------
        if(Settings.isTrackMode(getBaseContext()))
        {
            setStartButton(false);
            startTrackingTimer();
        }else{
            setStartButton(true);
            startGpsDetector(0);

            // clear notification
            try{
                MainUtil.clearNotification(getBaseContext());
            }catch (Exception er){
            }
        }

        MagneticSensor.getInstance(getBaseContext()).start(MagneticSensor.APPLICATION);

        //-------------------------------------
        RateMe.getInstance().check(this);

        //-------------------------------------
        // restart display functions
        CURRENT_STATE = -1;
        Settings.getInstance();
        idFragmentOnScreen = Settings.getDisplayedFragment(getBaseContext());
        displayFragment(idFragmentOnScreen);

        int app_version_code = Settings.getNewVersionInfo(getBaseContext());
        if(app_version_code < 0){
            Settings.setNewVersionInfo(getBaseContext(), -app_version_code);
            DialogGeneral.open(this, getBaseContext().getString(R.string.info_new_version));
        }else
        if(Settings.getTimeIncorrectFlag(getBaseContext())){
            Settings.setTimeIncorrectFlag(getBaseContext(), false);
            DialogGeneral.open(this, getBaseContext().getString(R.string.info_incorrect_time) + " - "
            + DateTimeUtil.getFormatedDateTime(System.currentTimeMillis()));
        }
    }
    //------------------------------------------------------------------------------------
    @Override
    public final void  onPause(){
        app_invisible = true;
        setProgressBar(false);
        unregisterReceiver(MainActivityReceiver);

        MagneticSensor.getInstance(getBaseContext()).stop(MagneticSensor.APPLICATION);

        if(!Settings.isBeaconEnabled(getBaseContext())){
            if(!Settings.isTrackMode(getBaseContext())) {
                SupervisorGPS.getInstance(getBaseContext()).createEventWithLocation(getBaseContext(),
                        "OFFLINE", false);
            }
            AlarmReceiver.cancelRepeatedAlarm(getBaseContext());

            // clear unread notify
            BadgeUtil.setBadgeCounter(getBaseContext(), 0);
        }else
        {
            try {
                if (FragmentSettingsAdvanced.isDisplayBeaconIcon(getBaseContext()) &&
                        !Settings.isTrackMode(getBaseContext())) {
                    MainUtil.createNotification(getBaseContext(), getString(R.string.beacon_enabled), true);
                }
            }catch (Exception er){
            }
        }

        //----------------------------------------
        stopTrackingTimer();
        //----------------------------------------
        // store last selected fragment
        Settings.getInstance();
        Settings.setDisplayedFragment(getBaseContext(), idFragmentOnScreen);
        //----------------------------------------
        super.onPause();
    }
    //------------------------------------------------------------------------------------
    @Override
    public final void  onDestroy(){
        stopGpsDetector();

        unregisterReceiver(ScreenActivityReceiver);
        super.onDestroy();
    }
    //------------------------------------------------------------------------------------
    private void refreshFragmentInfo(){
        if(idFragmentOnScreen == idFragmentHome) {
            ((FragmentHome)selectedFragment).refreshInfo();
        }else
        if(idFragmentOnScreen == idFragmentHistory) {
            ((FragmentHistory)selectedFragment).refreshHistory();
        }else
        if(idFragmentOnScreen == idFragmentMessagePhoto) {
            ((FragmentMessagePhoto)selectedFragment).refreshState();
        }
    }
    //------------------------------------------------------------------------------------
    public final void setActionCheckinVisible(boolean state){
        if(MENU != null) {
            MENU.getItem(0).setVisible(false);   // add marker
            MENU.getItem(1).setVisible(state);   // message
            MENU.getItem(2).setVisible(state);  // photo
        }
    }
    //------------------------------------------------------------------------------------
    public final void setToolMarkerVisible(boolean state){
        if(MENU != null) {
            MENU.getItem(0).setVisible(state);   // add marker
        }
    }
    //------------------------------------------------------------------------------------
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MENU = menu;
        if(idFragmentOnScreen != idFragmentMapOsmdroid) {
            setToolMarkerVisible(false);
        }
        if(idFragmentOnScreen == idFragmentSendMessage){
            setActionCheckinVisible(false);
        }
        return true;
    }
    //------------------------------------------------------------------------------------
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_checkin) {
            // create empty checkin
            FragmentSendMessage.getInstance().clearPanel();
            FragmentSendMessage.getInstance().setAutoCamera(false);
            displayAlert();
        }else if(id == R.id.action_marker) {
            FragmentMapOsmdroid.getInstance().displayMarker();
        }else if(id == R.id.action_photo) {
            // create message with camera
            FragmentSendMessage.getInstance().clearPanel();
            FragmentSendMessage.getInstance().setAutoCamera(true);
            displayAlert();
        }else{
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    //------------------------------------------------------------------------------------
    @Override
    public final void onBackPressed() {
        // disable back
    }
    //------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_MENU) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        } else if (keycode == KeyEvent.KEYCODE_BACK) {
            processBackButton();
        } else {
            return super.onKeyDown(keycode, event);
        }
        return true;
    }
    //------------------------------------------------------------------------------------
    private BroadcastReceiver ScreenActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF )) {
                stopGpsDetector();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                startGpsDetector( 2 );
            }
        }
    };
    //------------------------------------------------------------------------------------
    private void refreshMap()
    {
        if(idFragmentOnScreen == idFragmentMapOsmdroid){
            if(FragmentMapOsmdroid.getInstance().getMapMode() == FragmentMapOsmdroid.MAP_MODE_NORMAL &&
                 FragmentMapOsmdroid.getInstance().isMapVisible())
            {
                FragmentMapOsmdroid.getInstance().assembleMarker();
            }
        }else if(idFragmentOnScreen == idFragmentSendMessage)
            {
                boolean istracking = Settings.isTrackMode(getBaseContext());
                Location location = istracking ? SupervisorGPS.getInstance(getBaseContext()).getCurrentLocation() :
                        DetectGPSLocation.getInstance().getLocation();
                FragmentSendMessage.getInstance().setCoordinates(location);
            }
    }
    //------------------------------------------------------------------------------------
    public final void displayAlert()
    {
        idFragmentBackSend = idFragmentOnScreen;
        displayFragment(MainActivity.idFragmentSendMessage);
    }
    //------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // requestCode == PERM_REQUEST_ID
        if(grantResults.length>0) {
            for (int k = 0; k < grantResults.length; k++) {
                if (grantResults[k] == PackageManager.PERMISSION_GRANTED) {
                    MainActivity.COUNT_LOCKED_PERMISSIONS--;
                }
            }
        }
        if(COUNT_LOCKED_PERMISSIONS == 0){
            AlarmReceiver.setRepeatedAlarm(getBaseContext(), "GRANTED");
        }
    }
    //------------------------------------------------------------------------------------
    public static final void setProgressBar(boolean state) {
        try {
            if (MainActivity.getInstance() != null) {
                ProgressBar mpb = (ProgressBar) MainActivity.getInstance().findViewById(R.id.main_progress);
                if (mpb != null) {
                    if (state) {
                        if(!app_invisible) {
                            mpb.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mpb.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }catch(Exception er){
        }
    }
    //------------------------------------------------------------------------------------
    final class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            MainActivity.this.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));
        }
    }
    //------------------------------------------------------------------------------------
    private void startTrackingTimer(){
        try {
            stopTrackingTimer();
            timer = new Timer();
            timerTask = new MyTimerTask();
            timer.schedule(timerTask, 1000, 1000);
        }catch(Exception er){
            timer = null;
        }
    }
    //------------------------------------------------------------------------------------
    private void stopTrackingTimer(){
        try{
            if(timer!=null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }catch(Exception er){
            timer = null;
        }
    }
    //------------------------------------------------------------------------------------
    private void stopGpsDetector(){
        DetectGPSLocation.getInstance().stopLOCLIS();
    }
    //------------------------------------------------------------------------------------
    private void startGpsDetector( int idfrom){
        if( FragmentSettingsAdvanced.isPreDetectGPS( getBaseContext() ) ) {
            DetectGPSLocation.getInstance().startLOCLIS(getBaseContext());
        }
    }
    //------------------------------------------------------------------------------------
}
