/*
 * Drives the rider app's home map, its location service and its station and place-picking screens
 * under Robolectric, checking what each screen shows and starts. Each test begins from setUp,
 * which resets the shared Common position fields and grants location permission. Screens are
 * opened through openHome, which signs in, places the device, lets MainActivity start and bind
 * LocationService, and waits for the station markers. The private helpers read markers, info
 * windows, list rows and started intents back out of the views, so every assertion checks what the
 * user would see.
 */
package com.xml.changebattery.map;

import static com.xml.changebattery.Riders.*;
import static com.xml.changebattery.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.common.Common;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.bean.StationBean;
import com.xml.changebattery.service.LocationService;
import com.xml.changebattery.ui.main.MainActivity;
import com.xml.changebattery.ui.main.StationListActivity;
import com.xml.changebattery.ui.main.activity.ChoiceCityActivity;
import com.xml.changebattery.ui.main.activity.ChoiceLocationActivity;
import com.xml.changebattery.ui.main.activity.MeaasgeActivity;
import com.xml.changebattery.ui.main.activity.PowerStationActivity;
import com.xml.changebattery.ui.pop.AnnouncementDialog;
import com.xml.changebattery.ui.pop.ChooseMapDialog;
import com.xml.changebattery.util.SpUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The home map, the location service and the station lists, on the AMap stand-ins and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * Rule built by Riders.noCrashInReplies and applied around every test in this class.
     */
    @Rule
    public final TestRule noCrash = noCrashInReplies();

    /**
     * The device position used by most tests. openHome places the device here, and the expected
     * station order and area code are derived from it.
     */
    private static final double LAT = 30.2717, LON = 120.1645; // 武林广场, Hangzhou (0571)
    private Application app;

    /**
     * Common's fields are static, so a value left by one test would reach the next. homeRules and
     * failedFixIsIgnored depend on the 0 / empty values set here.
     */
    @Before
    public void setUp() {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        Common.LAT = 0;
        Common.LON = 0;
        Common.areaId = "";
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Location service: fixes update Common and the saved area/address and are broadcast; the binder stops and starts them. */
    @Test
    public void locationServiceReportsFixes() {
        // Places the device away from LAT/LON, so the area code 0574 can only have come from this
        // fix.
        placeDevice(29.8721, 121.5503); // 天一广场, Ningbo
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
        assertEquals(29.8721, Common.LAT, 1e-9);
        assertEquals(121.5503, Common.LON, 1e-9);
        assertEquals("0574", Common.areaId);
        SpUtil sp = new SpUtil(app);
        assertEquals("0574", sp.getString("areaID"));
        assertTrue(sp.getString("Address").startsWith("浙江省宁波市"));
        assertEquals(1, locateBroadcasts());

        // Binds by calling onBind directly, so the test can call stopLocation, startLocation and
        // locate on the same binder.
        LocationService.MyBinder binder = (LocationService.MyBinder) service.get().onBind(new Intent());
        binder.stopLocation();
        placeDevice(LAT, LON);
        // After stopLocation, a new position and six seconds of main-looper time must still give
        // no second broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, locateBroadcasts());
        binder.startLocation();
        idle();
        assertEquals(2, locateBroadcasts());
        assertEquals("0571", Common.areaId);
        assertEquals(LAT, Common.LAT, 1e-9);
        binder.locate(); // already running: no extra fix, the next comes after the interval
        idle();
        assertEquals(2, locateBroadcasts());
        // Five more seconds bring the next periodic fix, which is the third broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, locateBroadcasts());
        service.destroy(); // the updates end with the service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, locateBroadcasts());
    }

    /** A failed fix (errorCode 12 without a location permission) changes nothing and is not broadcast. */
    @Test
    public void failedFixIsIgnored() {
        // Overrides the grant made in setUp, so the service's fix fails.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        placeDevice(LAT, LON);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
        assertEquals(0.0, Common.LAT, 0);
        assertEquals("", Common.areaId);
        assertEquals(0, locateBroadcasts());
    }

    /** Home map: fix -> stations as markers; refresh; locate; marker -> info window -> panel -> navigate, close; banner, advert, dot, drawer, messages. */
    @Test
    public void homeMap() throws Exception {
        MainActivity main = openHome("13800020001", true).get();
        List<View> markers = markers(main);
        // nearest first: 武林门, 西湖文化广场, 黄龙体育中心, 城站铁塔 (tower, companyFlag 2)
        assertEquals(R.drawable.ic_pin, marker(markers.get(0)).getOptions().getIcon().getResourceId());
        assertEquals(R.drawable.ic_my, marker(markers.get(3)).getOptions().getIcon().getResourceId());

        // Marker ids come from a counter, for example "Marker7" gives 7. After a refresh the
        // fourth marker's id must be lastId + 4, which proves exactly four new markers were added.
        int lastId = markerId(markers.get(3));
        main.findViewById(R.id.btn_main_refresh).performClick();
        main.findViewById(R.id.btn_main_refresh).performClick(); // ignored while the first load runs
        // Waits until the first old marker view has left the map, which shows the refresh replaced
        // the markers.
        idleUntil(() -> !markers(main).contains(markers.get(0)));
        // There is no view state to wait on here, so the test sleeps to let work off the main
        // looper finish, then idles to run what it posted back.
        Thread.sleep(300);
        idle();
        assertEquals(4, markers(main).size());
        assertEquals(lastId + 4, markerId(markers(main).get(3)));

        main.findViewById(R.id.btn_main_location).performClick();
        assertEquals(new LatLng(LAT, LON), camera(main).target);
        assertEquals(15f, camera(main).zoom, 0);

        // Set before opening the station. Its label and badge depend on checkFlag, as
        // infoWindowBadgeRule checks.
        Common.checkFlag = "1";
        markers(main).get(3).performClick();
        View info = infoWindow(main);
        // The distance shown is whole kilometres, truncated as homeRules checks for calculateKM.
        assertEquals("3\n公里", text(info, R.id.tv_km));
        assertEquals("城站铁塔换电柜", text(info, R.id.txt_map_station));
        assertEquals("当前站点有可用电池", text(info, R.id.txt_info_battery));
        info.performClick();
        View panel = main.findViewById(R.id.layout_main_stationInfo);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("可换电池8块", text(main, R.id.txt_stationInfo_batteryNum));
        assertEquals("城站铁塔换电柜", text(main, R.id.txt_stationInfo_name));
        assertEquals("杭州市上城区环城东路城站广场", text(main, R.id.txt_stationInfo_address));
        assertEquals("周一至周日 00:00 - 23:59", text(main, R.id.txt_stationInfo_time));
        assertEquals("漫游合作站（仅换电，3元/次）", text(main, R.id.txt_stationInfo_out));
        assertEquals("0571-86002001", text(main, R.id.txt_stationInfo_tel));
        assertEquals("如需归还电池请前往人工站点", text(main, R.id.txt_stationInfo_type));

        // Installing one map app's package makes ChooseMapDialog list exactly one entry. Deleting
        // it later makes the same button toast instead.
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(amap);
        tap(main, R.id.btn_stationInfo_map);   // the panel's button lies over the scan button
        idle();
        ChooseMapDialog dialog = fragment(main, ChooseMapDialog.class);
        ViewGroup apps = dialog.getView().findViewById(R.id.ly_chooseMap_apps);
        assertEquals(1, apps.getChildCount());
        assertEquals("高德地图", ((TextView) apps.getChildAt(0)).getText().toString());
        apps.getChildAt(0).performClick();
        Intent route = nextStarted(null);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("com.autonavi.minimap", route.getPackage());
        assertTrue(route.getDataString().startsWith("geo:30.2446,120.1828"));
        shadowOf(app.getPackageManager()).deletePackage("com.autonavi.minimap");
        main.findViewById(R.id.btn_stationInfo_map).performClick();
        idle();
        assertEquals("请先安装地图应用", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btn_stationInfo_close).performClick();
        // The panel is only GONE after 400 ms have passed, not right after the close click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, panel.getVisibility());

        // banner: the rider's tips rotate every 3 s until closed
        ViewFlipper banner = main.findViewById(R.id.layout_bannerTips_main);
        assertTrue(banner.getChildCount() > 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_homepage_banner).getVisibility());
        int shown = banner.getDisplayedChild();
        // One 3-second tick moves the flipper exactly one child forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown + 1, banner.getDisplayedChild());
        main.findViewById(R.id.img_close).performClick();
        // After the close button, a further 3 seconds must leave the displayed child where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown + 1, banner.getDisplayedChild());
        assertEquals(View.GONE, main.findViewById(R.id.frame_layout_homepage_banner).getVisibility());

        AnnouncementDialog advert = fragment(main, AnnouncementDialog.class);
        assertTrue(advert.getArguments().getString("imageUrl").endsWith("static/advert/AD0571.png"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_red).getVisibility()); // new riders have unread messages

        TextView menuPhone = main.findViewById(R.id.txt_menu_phone);
        // Clearing the text first means the wait below ends only once opening the drawer has
        // filled the phone in again.
        menuPhone.setText("");
        main.findViewById(R.id.btn_mine).performClick();
        idleUntil(() -> menuPhone.length() > 0);
        DrawerLayout drawer = main.findViewById(R.id.drawer_main);
        for (int frame = 0; frame < 60; frame++) { // the frames a screen would draw while the drawer slides in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.findViewById(R.id.btn_message).performClick();
        assertNotNull(nextStarted(MeaasgeActivity.class));
    }

    /** Station list: list button -> nearby stations; pick a place (keyword, locate me, city) -> reload; row map button only while visible. */
    @Test
    public void stationsAndPlacePicking() throws Exception {
        MainActivity main = openHome("13800020002", true).get();
        main.findViewById(R.id.btn_main_stationList).performClick();
        // Builds the list screen from the intent MainActivity started, so any extras it carries
        // reach the screen.
        ActivityController<PowerStationActivity> pc = Robolectric.buildActivity(PowerStationActivity.class,
                nextStarted(PowerStationActivity.class)).setup();
        PowerStationActivity stations = pc.get();
        RecyclerView list = stations.findViewById(R.id.recyclelist);
        idleUntil(() -> list.getAdapter() != null);
        // Asks the backend directly for the same query, so the expected distances are not
        // hard-coded.
        List<StationBean> near = BatteryApi.instance().querySurroundStoreInfo("0571", LON, LAT).blockingFirst().getData();
        assertEquals(4, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("武林门换电柜", text(first, R.id.tv_station_name));
        // The row shows metres divided by 1000, for example a distance of "1500" shows "1.5KM".
        assertEquals(Double.parseDouble(near.get(0).distance) / 1000 + "KM", text(first, R.id.tv_tv_station_meter));
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.station_type).getVisibility());
        assertEquals("漫游合作", text(row(list, 3), R.id.station_type));
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder reused = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(reused, 3);
        adapter.bindViewHolder(reused, 0); // the roaming row's holder recycled for a flag "1" row
        // Binding must reset the label. Keeping the roaming row's text on a flag "1" row would
        // fail here.
        assertEquals("无限续航", text(reused.itemView, R.id.station_type));
        assertEquals("我在" + new SpUtil(app).getString("Address"), text(stations, R.id.tv_Address));

        stations.findViewById(R.id.relAddressPoi).performClick();
        Intent pick = nextStarted(ChoiceLocationActivity.class);
        // Pausing and stopping the screen makes it not visible, which is the condition for the row
        // button below.
        pc.pause().stop();
        int toasts = ShadowToast.shownToastCount();
        row(list, 0).findViewById(R.id.btn_map).performClick(); // screen not visible: nothing opens
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The picker is built from the intent the list screen started, so it gets that screen's
        // extras.
        ChoiceLocationActivity choice = Robolectric.buildActivity(ChoiceLocationActivity.class, pick).setup().get();
        ListView places = choice.findViewById(R.id.lv_chooseMapDistrict_list);
        choice.findViewById(R.id.tvDing).performClick(); // places around the fix
        idle();
        assertEquals("武林广场", titles(places).get(0));
        assertEquals(View.GONE, choice.findViewById(R.id.noDataLayout).getVisibility());
        ((EditText) choice.findViewById(R.id.editAddress)).setText("西湖");
        idle();
        assertEquals("西湖风景名胜区", titles(places).get(0));

        choice.findViewById(R.id.tvCity).performClick();
        Intent cityIntent = nextStarted(ChoiceCityActivity.class);
        ChoiceCityActivity city = Robolectric.buildActivity(ChoiceCityActivity.class, cityIntent).setup().get();
        AdapterView<?> grid = city.findViewById(R.id.grid_city);
        idleUntil(() -> grid.getAdapter() != null);
        click(grid, 1); // 宁波市
        assertTrue(city.isFinishing());
        assertEquals("0574", shadowOf(city).getResultIntent().getStringExtra("cityId"));
        // Hands the city screen's result code and intent back to the picker, as the platform would
        // on return.
        shadowOf(choice).receiveResult(cityIntent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        idle();
        assertEquals("宁波市", text(choice, R.id.tvCity));
        assertEquals("0574", ((PoiItem) places.getAdapter().getItem(0)).getCityCode());
        ((EditText) choice.findViewById(R.id.editAddress)).setText("湖");   // later searches stay in the picked city
        idle();
        assertEquals(Collections.singletonList("月湖公园"), titles(places));
        String place = titles(places).get(0);

        click(places, 0);
        Intent picked = shadowOf(choice).getResultIntent();
        assertEquals(place, picked.getStringExtra("title"));
        // Brings the list screen back to started but not resumed before the picked place is
        // delivered.
        pc.restart();
        String surround = "StoreQueryController/querySurroundStoreInfo.do";
        // Makes the next surround query answer with an empty list. The list must then empty and
        // show noDataLayout.
        TestBackend.backend.nextReply(surround, 200, "{\"errorCode\":100,\"message\":\"ok\",\"data\":[]}");
        shadowOf(stations).receiveResult(pick, shadowOf(choice).getResultCode(), picked);
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, stations.findViewById(R.id.noDataLayout).getVisibility());
        // empty coordinates, as in StationBean's sample
        TestBackend.backend.nextReply(surround, 200, "{\"errorCode\":100,\"message\":\"ok\",\"data\":"
                + "[{\"storeName\":\"S\",\"lon\":\"\",\"lat\":\"\",\"distance\":\"100\",\"companyFlag\":\"1\"}]}");
        // A station whose lat and lon are empty strings must still be listed as one row.
        shadowOf(stations).receiveResult(pick, shadowOf(choice).getResultCode(), picked);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, stations.findViewById(R.id.noDataLayout).getVisibility());
        TestBackend.backend.nextReply(surround, 200, "{\"errorCode\":0,\"message\":\"服务器错误\",\"data\":null}");
        shadowOf(stations).receiveResult(pick, shadowOf(choice).getResultCode(), picked);
        // No condition can be awaited when nothing should change, so the test sleeps, then idles
        // the main looper.
        Thread.sleep(500);
        idle(); // a failure code without data leaves the list as it is
        assertEquals(1, list.getAdapter().getItemCount());
        // No reply is queued this time, so the picked place's real stations, two of them, come
        // back once the screen resumes.
        shadowOf(stations).receiveResult(pick, shadowOf(choice).getResultCode(), picked);
        pc.resume();
        idleUntil(() -> list.getAdapter().getItemCount() == 2); // Ningbo's stations
        assertEquals(place, text(stations, R.id.tv_Address));

        // The dialog's entry list is empty because the map app was never installed in this test,
        // so the toast is the visible sign that it opened.
        row(list, 0).findViewById(R.id.btn_map).performClick(); // visible again: ChooseMapDialog opens
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("请先安装地图应用", ShadowToast.getTextOfLatestToast());
        pc.pause().stop();
    }

    /** StationListActivity lists the same stations (distance in metres) and opens the map dialog from a row. */
    @Test
    public void stationListActivity() throws Exception {
        login("13800020003");
        // Sets the position directly because this test starts no location service.
        Common.LAT = LAT;
        Common.LON = LON;
        ActivityController<StationListActivity> sc = Robolectric.buildActivity(StationListActivity.class).setup();
        ListView list = sc.get().findViewById(R.id.list_station);
        idleUntil(() -> list.getAdapter() != null);
        List<StationBean> near = BatteryApi.instance().querySurroundStoreInfo("0571", LON, LAT).blockingFirst().getData();
        assertEquals(4, list.getAdapter().getCount());
        // Builds the row with no view to reuse, so it is bound from scratch.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("西湖文化广场换电站", text(row, R.id.txt_station_name));
        assertEquals(near.get(1).distance + "米", text(row, R.id.txt_station_distance));
        assertEquals("可换电池" + near.get(1).powerNum + "块", text(row, R.id.txt_station_batteryNum));
        assertEquals("周一至周日00:00-23:59", text(row, R.id.txt_station_workTime));
        assertEquals("此站点可以归还电池", text(row, R.id.txt_station_status));
        row.findViewById(R.id.btn_station_checkInMap).performClick();
        idle();
        assertEquals("请先安装地图应用", ShadowToast.getTextOfLatestToast());
        sc.pause().stop();
    }

    /** The list button needs both coordinates; calculateKM truncates to whole km. */
    @Test
    public void homeRules() throws Exception {
        // Opened without a position, so Common.LAT and Common.LON stay 0 from setUp.
        MainActivity main = openHome("13800020004", false).get();
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.btn_main_stationList).performClick();
        assertEquals("暂无定位信息", ShadowToast.getTextOfLatestToast());
        // With only the latitude set the button still toasts. That makes two toasts and starts no
        // list screen.
        Common.LAT = LAT;
        main.findViewById(R.id.btn_main_stationList).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertNull(nextStarted(PowerStationActivity.class));

        // Earth radius times pi/180 is about 111195 m per degree. Offsets of 1999 m and 999 m
        // therefore truncate to 1 km and 0 km.
        double degree = 6371000 * Math.PI / 180; // metres per degree of latitude
        assertEquals(1, main.calculateKM(30, 30 + 1999 / degree, 120, 120));
        assertEquals(0, main.calculateKM(30, 30 + 999 / degree, 120, 120));
    }

    /** The info window's badge is orange only for a roaming station (companyFlag 2) with checkFlag "1"; the panel's label follows the same rule. */
    @Test
    public void infoWindowBadgeRule() throws Exception {
        MainActivity main = openHome("13800020005", true).get();
        Common.checkFlag = "1";
        // Index 3 is the roaming station and index 0 is a flag "1" station, following the
        // nearest-first order.
        assertEquals(R.drawable.orange_circle, badge(main, 3));
        assertEquals(R.drawable.blue_circle, badge(main, 0));
        // The last badge call left station 0's info window open, so this click opens station 0's
        // panel.
        infoWindow(main).performClick();
        assertEquals("无限续航站", text(main, R.id.txt_stationInfo_out));
        Common.checkFlag = "0";
        assertEquals(R.drawable.blue_circle, badge(main, 3));
        // Clicks the window left open by badge(main, 3), the roaming station, now with checkFlag
        // "0".
        infoWindow(main).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.ly_stationInfo_out).getVisibility());
    }

    /** Place search leaves out names equal to a district, city or province; no result shows the empty view. */
    @Test
    public void placeFilter() {
        // Sets the area directly, since no fix exists here and the searches need a city.
        Common.areaId = "0571";
        Intent intent = new Intent(app, ChoiceLocationActivity.class).putExtra("address", "");
        ChoiceLocationActivity choice = Robolectric.buildActivity(ChoiceLocationActivity.class, intent).setup().get();
        ListView places = choice.findViewById(R.id.lv_chooseMapDistrict_list);
        EditText edit = choice.findViewById(R.id.editAddress);
        // Each name is also a district, city or province, so searches must return results that
        // leave that exact name out.
        for (String name : new String[]{"西湖区", "杭州市", "浙江省"}) {
            edit.setText(name);
            idle();
            assertFalse(titles(places).isEmpty());
            assertFalse(name, titles(places).contains(name));
        }
        assertEquals(View.GONE, choice.findViewById(R.id.noDataLayout).getVisibility());
        // Common is still at (0, 0) from setUp, so the search around the fix finds nothing.
        choice.findViewById(R.id.tvDing).performClick(); // no fix yet (0, 0): no places around, the list empties
        idle();
        assertTrue(titles(places).isEmpty());
        edit.setText("没有这个地方");
        idle();
        assertTrue(titles(places).isEmpty());
        assertEquals(View.VISIBLE, choice.findViewById(R.id.noDataLayout).getVisibility());
    }

    // ---- helpers ----

    /** Logs in, opens the home screen, and lets the host start and bind LocationService; with a position, waits for the stations. */
    private ActivityController<MainActivity> openHome(String phone, boolean located) throws Exception {
        // With located false no position is placed, so the test gets no markers and does not wait
        // for them.
        login(phone);
        if (located) placeDevice(LAT, LON);
        ServiceController<LocationService> service = bindLocation();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Confirms MainActivity itself started LocationService before the service is given its
        // start command here.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        // Waits for the four station markers only when a position was placed.
        idleUntil(() -> !located || markers(home.get()).size() == 4);
        // Drains every activity started during setup, so later nextStarted calls see only what the
        // test causes.
        nextStarted(null);
        return home;
    }

    /**
     * Feeds a GPS fix, stamped with the current time, to the shadowed LocationManager.
     */
    private void placeDevice(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /**
     * Counts every broadcast with action "locate" sent since the test began. Robolectric keeps the
     * whole list, so the counts are cumulative.
     */
    private int locateBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("locate".equals(i.getAction())) n++;
        return n;
    }

    /** The next started activity of this class (null: drains the queue and answers the last one). */
    private Intent nextStarted(Class<? extends Activity> type) {
        // Each intent read here is consumed. A typed search also discards the non-matching intents
        // before its match, and returns null if none matches.
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (type == null) found = i;
            else if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return found;
    }

    /**
     * Map children whose tag is a Marker, in child order. openHome waits for these, and the order
     * matches nearest first.
     */
    private static List<View> markers(MainActivity main) {
        ViewGroup map = main.findViewById(R.id.map_main);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) out.add(map.getChildAt(i));
        }
        return out;
    }

    /**
     * Sends a real down/up pair to the window at the view's centre, so whichever view lies on top
     * there receives it. For example, a view at (10, 200) that is 100 by 40 is hit at (60, 220).
     */
    private static void tap(MainActivity main, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame lays the screen out
        int[] at = new int[2];
        View view = main.findViewById(id);
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The marker object is kept as the tag of its map child view.
     */
    private static Marker marker(View view) {
        return (Marker) view.getTag();
    }

    /**
     * Strips the "Marker" prefix from the id and parses the number that remains.
     */
    private static int markerId(View view) {
        return Integer.parseInt(marker(view).getId().replace("Marker", ""));
    }

    /**
     * Returns the first map child containing a tv_km view, or null when no info window is shown.
     */
    private static View infoWindow(MainActivity main) {
        ViewGroup map = main.findViewById(R.id.map_main);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).findViewById(R.id.tv_km) != null) return map.getChildAt(i);
        }
        return null;
    }

    /**
     * Opens the station's info window, then returns the drawable resource that tv_km's background
     * was created from.
     */
    private static int badge(MainActivity main, int station) {
        markers(main).get(station).performClick();
        return shadowOf(infoWindow(main).findViewById(R.id.tv_km).getBackground()).getCreatedFromResId();
    }

    /**
     * Reads the camera from the map held by the MapView, which reflects the locate button's move.
     */
    private static CameraPosition camera(MainActivity main) {
        return ((MapView) main.findViewById(R.id.map_main)).getMap().getCameraPosition();
    }

    /**
     * Throws AssertionError naming the type when no such fragment is attached, instead of
     * returning null.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Builds a fresh row view and passes the position as the item id as well.
     */
    private static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Each adapter item is cast to PoiItem. Any other item type would throw ClassCastException.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((PoiItem) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }
}
