/*
 * Tests real-name certification on CertificationActivity against TestBackend. open() builds a
 * fresh activity after resetting toasts, so the toast checks only see this screen's messages, and
 * every helper reads from that activity. Photos go through the ID-card CameraActivity, which takes
 * its picture from the file named in a system property; the upload lands in the backend's object
 * store. Submitting starts ScanQRCodeActivity with type 2, and scanned() answers it with result
 * code -111 and a staff code, the same result the real scanner returns. record() reads the saved
 * record back from the backend so the tests can check the stored fields.
 */
package com.xml.changebattery.cert;

import static com.xml.changebattery.Riders.*;
import static com.xml.changebattery.TestBackend.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wildma.idcardcamera.camera.CameraActivity;
import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.common.Common;
import com.xml.changebattery.http.bean.County;
import com.xml.changebattery.ui.main.ScanQRCodeActivity;
import com.xml.changebattery.ui.main.activity.CertificationActivity;
import com.xml.changebattery.util.OSSUtil;
import com.xml.changebattery.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** Real-name certification on CertificationActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertificationActivityTest {
    /**
     * Set by open(), which each test must call before any view helper.
     */
    private CertificationActivity activity;

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void certifiesWithCityPhotosAndStaffScan() throws Exception {
        login("13800050001");
        String adult = idNumber(LocalDate.of(1990, 3, 7), 1);
        open();
        // A rider with no record gets this toast, and the form stays editable.
        idleUntil(() -> "您还未提交实名认证信息".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(R.id.editName).isEnabled());

        pickCity("浙江省", "杭州市");
        // After picking a province and a city, the city field shows just the city's name.
        assertEquals("杭州市", text(activity, R.id.editCity));
        type(R.id.editName, "张三");
        type(R.id.edit_identitycard, adult);
        type(R.id.edit_live, "西湖区文三路");

        File picture = picture();
        // CameraActivity reads its frame from this property, so both photos are this one file.
        System.setProperty(CameraActivity.CAMERA_FRAME_PROPERTY, picture.getPath());
        takePhoto(R.id.choice_img_top, 1);
        takePhoto(R.id.choice_img_back, 2);
        // Each photo getter stays empty until that side's upload has finished.
        idleUntil(() -> !activity.getPhoto1().isEmpty() && !activity.getPhoto2().isEmpty());
        // The photo url is the host followed by the object key, so cutting off HOST leaves the
        // key, which must sit under the formal folder. The stored object must hold exactly the
        // file's bytes.
        String key = activity.getPhoto1().substring(OSSUtil.HOST.length());
        assertTrue(key.startsWith("image/authentication/formal/"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), TestBackend.backend.ossObject(OSSUtil.BUCKET_NAME + "/" + key));
        // both previews show the pictures, read back from the host the urls name
        idleUntil(() -> ((ImageView) view(R.id.mIvFront)).getDrawable() != null && ((ImageView) view(R.id.mIvBack)).getDrawable() != null);

        view(R.id.btn_sure).performClick();
        // Submitting does not finish the flow: it starts the type-2 scanner, and the realNameId is
        // already saved in both Common and the preferences.
        Intent scan = nextScanner();
        assertEquals(Common.realNameId, new SpUtil(activity).getString("realNameId"));
        assertFalse(Common.realNameId.isEmpty());
        scanned(scan, "WK0571000001");
        // After the staff code is scanned, the success dialog shows and the form turns read-only
        // with the submit button hidden.
        idleUntil(() -> tipsText(activity).startsWith("恭喜您"));
        assertEquals(adult, text(activity, R.id.edit_identitycard));
        assertFalse(view(R.id.edit_identitycard).isEnabled());
        assertEquals(View.GONE, view(R.id.btn_sure).getVisibility());
        Map<?, ?> record = record();
        // The record stores the picked city as code "330100" with its name, and the second photo
        // url exactly as uploaded.
        assertEquals("330100", record.get("cityId"));
        assertEquals("杭州市", record.get("cityName"));
        assertEquals(activity.getPhoto2(), record.get("photo2"));
    }

    @Test
    public void refusedSubmissionShowsTheServerMessage() throws Exception {
        login("13800050002");
        // A forced query reply with errorCode 100 and null data has its message shown as a toast.
        TestBackend.backend.nextReply("queryUserRealNameController/queryUserRealName.do", 200,
                "{\"errorCode\":100,\"message\":\"暂无认证信息\",\"data\":null}");
        open();
        idleUntil(() -> "暂无认证信息".equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.editName, "李四");
        // A 14-character ID number is refused by the form, so no scanner is started.
        type(R.id.edit_identitycard, "33010619910408");
        view(R.id.btn_sure).performClick();
        idleUntil(() -> "身份证号码格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pendingRecordIsReadOnlyAndSendsToTheScannerAgain() throws Exception {
        login("13800050003");
        // A record already submitted and awaiting review.
        submitRealName(idNumber(LocalDate.of(1992, 5, 9), 3));
        open();
        // Opening a pending record goes straight to the scanner, with the toast asking the rider
        // to show it to staff.
        nextScanner();
        assertEquals("请向工作人员提交审核信息", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.tvTips).getVisibility());
        assertEquals(View.GONE, view(R.id.tvtips1).getVisibility());
        assertEquals("王五", text(activity, R.id.editName));
        // Every field of a pending record is disabled, and the photo and submit buttons are
        // hidden.
        for (int id : new int[]{R.id.editName, R.id.edit_identitycard, R.id.editCity, R.id.edit_company, R.id.edit_detal}) {
            assertFalse(view(id).isEnabled());
        }
        assertEquals(View.GONE, view(R.id.choice_img_top).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_sure).getVisibility());
    }

    @Test
    public void rejectedRecordUnlocksTheFormForResubmission() throws Exception {
        login("13800050004");
        String adult = idNumber(LocalDate.of(1993, 6, 10), 4);
        String realNameId = submitRealName(idNumber(LocalDate.now().minusYears(10), 4));
        // Applying the record at the cabinet leaves it rejected, so opening the screen shows the
        // failure dialog.
        api().applyUserRealName(CABINET, realNameId).blockingFirst();
        open();
        idleUntil(() -> tipsText(activity).startsWith("抱歉，审核失败"));
        assertFalse(view(R.id.edit_identitycard).isEnabled());
        Button fix = tips(activity).getView().findViewById(R.id.btn_tipsDialog_confirm);
        assertEquals("去修改", fix.getText().toString());
        // The "去修改" confirm re-enables the fields and brings back the submit and photo buttons.
        fix.performClick();
        assertTrue(view(R.id.edit_identitycard).isEnabled());
        assertTrue(view(R.id.editCity).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.btn_sure).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.choice_img_back).getVisibility());

        // Only the ID number is changed, so the other fields keep the values from the earlier
        // submission.
        type(R.id.edit_identitycard, adult);
        view(R.id.btn_sure).performClick();
        nextScanner();
        // Resubmitting keeps the same realNameId, and the record goes back to checkFlag "0" with
        // the new ID number and its earlier city, 320500 / 苏州市.
        assertEquals(realNameId, Common.realNameId);
        Map<?, ?> record = record();
        assertEquals("0", record.get("checkFlag"));
        assertEquals(adult, record.get("idCardNumber"));
        assertEquals("320500", record.get("cityId"));
        assertEquals("苏州市", record.get("cityName"));
    }

    @Test
    public void addressDialogListsTheProvincesOwnCities() throws Exception {
        login("13800050005");
        open();
        List<County> provinces = asset("provinces.json");
        List<County> cities = asset("cities.json");
        // The last province in the asset, so the check also covers the end of the list.
        County province = provinces.get(provinces.size() - 1);
        view(R.id.editCity).performClick();
        RecyclerView list = addressList();
        idleUntil(() -> names(list).equals(names(provinces)));
        row(list, province.name).performClick();
        // The city step must list exactly the cities whose provinceCode equals the province's
        // code, in the asset's order.
        idleUntil(() -> names(list).equals(cities.stream().filter(c -> c.provinceCode.equals(province.code))
                .map(c -> c.name).collect(Collectors.toList())));
        addressDialog().getView().findViewById(R.id.ivClose).performClick();
        idle();
        // Closing the dialog halfway leaves the city field empty.
        assertEquals("", text(activity, R.id.editCity));
        assertTrue(activity.isShowDialog());
    }

    @Test
    public void missingPhotoFailsTheUpload() throws Exception {
        login("13800050006");
        open();
        view(R.id.choice_img_top).performClick();
        // Hands back a path to a file that does not exist, using the camera's result code 17.
        Intent gone = new Intent().putExtra("image_path", new File(activity.getCacheDir(), "missing.jpg").getPath());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 17, gone);
        idleUntil(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failed upload shows a toast and leaves the front photo url empty.
        assertEquals("", activity.getPhoto1());
    }

    // ---------------------------------------------------------------- helpers

    private void open() {
        // Clears toasts from earlier screens, so the waits on the latest toast can only match this
        // screen's toasts.
        ShadowToast.reset();
        activity = Robolectric.buildActivity(CertificationActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Waits for the province list and then the city list before each click, because each level
     * loads after the one before it; the final idle lets the choice reach the city field.
     */
    private void pickCity(String province, String city) throws Exception {
        view(R.id.editCity).performClick();
        RecyclerView list = addressList();
        idleUntil(() -> names(list).contains(province));
        row(list, province).performClick();
        idleUntil(() -> names(list).contains(city));
        row(list, city).performClick();
        idle();
    }

    private DialogFragment addressDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddressDialog");
    }

    private RecyclerView addressList() {
        // Idles first so the dialog fragment has attached its view before the list is read.
        idle();
        return addressDialog().getView().findViewById(R.id.recyclerView);
    }

    /**
     * Reads the label of each row attached to the RecyclerView at this moment, in on-screen order.
     */
    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), R.id.textView));
        }
        return out;
    }

    private static List<String> names(List<County> counties) {
        return counties.stream().map(c -> c.name).collect(Collectors.toList());
    }

    private static View row(RecyclerView list, String name) {
        // A name not on screen gives index -1, and so no row.
        return list.getChildAt(names(list).indexOf(name));
    }

    private List<County> asset(String name) throws Exception {
        // Reads a JSON list from assets/address as UTF-8 and parses it into County objects with
        // Gson.
        return new Gson().fromJson(new InputStreamReader(activity.getAssets().open("address/" + name), "UTF-8"),
                new TypeToken<List<County>>() {}.getType());
    }

    /** Clicks a photo button, takes the picture on the ID-card camera and hands its answer back. */
    private void takePhoto(int button, int side) {
        view(button).performClick();
        // The activity must have started CameraActivity for a result.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the camera's content root is clicked as the shutter; the camera then
        // answers with code 17, and that answer is passed back to the certification screen.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals(17, shadowOf(camera).getResultCode());
        shadowOf(activity).receiveResult(started, 17, shadowOf(camera).getResultIntent());
    }

    private Intent nextScanner() throws Exception {
        // A one-slot array holds the intent found inside the lambda, since a lambda cannot assign
        // a local variable.
        Intent[] started = new Intent[1];
        idleUntil(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            if (r != null) started[0] = r.intent;
            return r != null;
        });
        assertEquals(ScanQRCodeActivity.class.getName(), started[0].getComponent().getClassName());
        // The scanner must be opened in type-2 mode, so that it hands the code back to this
        // screen.
        assertEquals(2, started[0].getIntExtra("type", 0));
        return started[0];
    }

    private void scanned(Intent scan, String code) {
        // -111 with the code in "result" is what the type-2 scanner returns.
        shadowOf(activity).receiveResult(scan, -111, new Intent().putExtra("result", code));
    }

    private static Map<?, ?> record() {
        // The query reply's data is a map, and the record sits under its "CertificationBean" key.
        Object data = api().queryUserRealName("", Common.userId).blockingFirst().getData();
        return (Map<?, ?>) ((Map<?, ?>) data).get("CertificationBean");
    }

    private static File picture() throws Exception {
        // A small 64 by 40 PNG with one pixel set; the upload check compares its bytes with the
        // stored object.
        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0x336699);
        File file = File.createTempFile("idcard", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
