/*
 * Declares the server endpoints as a Retrofit interface; BatteryApi.instance() turns it into a
 * proxy whose relative paths resolve under SHOP_SELLER_SERVER. Every method but userLoginRetrofit
 * returns an RxJava Observable of an HttpResult envelope, meant for a NetResultObserver that
 * unwraps result code and data. Parameters marked @Field travel in a form-encoded body, which
 * needs @FormUrlEncoded on the method, while @Query parameters go into the URL even for POST.
 * Headers and the session cookie come from BatteryApi's interceptor, not from these signatures.
 */
package com.xml.changebattery.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xml.changebattery.http.bean.BorrowedRecordDetalBean;
import com.xml.changebattery.http.bean.CardInfo;
import com.xml.changebattery.http.bean.CityBean;
import com.xml.changebattery.http.bean.CityStoreBean;
import com.xml.changebattery.http.bean.CouponBean;
import com.xml.changebattery.http.bean.HomeMessgae;
import com.xml.changebattery.http.bean.LoginBean;
import com.xml.changebattery.http.bean.MessgeBean;
import com.xml.changebattery.http.bean.MonthCardDetalBean;
import com.xml.changebattery.http.bean.MyCardBean;
import com.xml.changebattery.http.bean.OrderListBean;
import com.xml.changebattery.http.bean.PayBillBean;
import com.xml.changebattery.http.bean.ScanWorkerInfoBean;
import com.xml.changebattery.http.bean.StationBean;
import com.xml.changebattery.http.bean.TransactionBean;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BatteryService {

    /**
     * The Observable is cold: nothing is sent until something subscribes, and each new
     * subscription sends the login request again.
     */
    @POST("loginController/applogin.do")
    @FormUrlEncoded
    Observable<HttpResult<LoginBean>> userLogin(@Field("phone") String phone, @Field("code") String code, @Field("areaId") String areaId, @Field("sysType") String sysType);

    /**
     * Same endpoint and fields as userLogin, but the Call is run with execute() or enqueue(), can
     * run only once unless cloned, and bypasses NetResultObserver, so the caller checks the result
     * code itself.
     */
    @POST("loginController/applogin.do")
    @FormUrlEncoded
    Call<HttpResult<LoginBean>> userLoginRetrofit(@Field("phone") String phone, @Field("code") String code, @Field("areaId") String areaId, @Field("sysType") String sysType);

    /**
     * userType is an int, which Retrofit writes into the form body as its decimal text.
     */
    @POST("loginController/sendSmsCode.do")
    @FormUrlEncoded
    Observable<HttpResult<String>> sendSmsCode(@Field("phone") String phone, @Field("userType") int userType);

    @POST("loginController/checkAppVersion.do")
    Observable<HttpResult<JSONObject>> checkAppVersion(@Query("appCode") String appCode, @Query("systemType") String systemType);

    /**
     * Takes no arguments, so the server can identify the user only through the JSESSIONID cookie
     * the client adds.
     */
    @POST("userMineMenuController/queryUserMineMenu.do")
    Observable<HttpResult<JSONObject>> queryUserMineMenu();

    @POST("userMessageController/unreadMessageFlag.do")
    Observable<HttpResult<JSONObject>> unreadMessageFlag();

    @POST("advertController/queryAdvertInfo.do")
    Observable<HttpResult<JSONArray>> queryAdvertInfo(@Query("cityId") String cityId);

    /**
     * Data is the city list itself, typed with the nested CityBean.DataBean rather than CityBean.
     */
    @POST("StoreQueryController/queryOpenCitys.do")
    Observable<HttpResult<List<CityBean.DataBean>>> queryOpenCitys();

    @POST("StoreQueryController/queryCityStoreInfo.do")
    Observable<HttpResult<CityStoreBean>> queryCityStoreInfo(@Query("cityId") String cityId);

    @POST("BorrowPowerOrderController/checkUserInfoForBorrowPower.do")
    Observable<HttpResult<JSONObject>> checkUserInfoForBorrowPower();

    @POST("BorrowPowerOrderController/userScanWorkerInfo.do")
    Observable<HttpResult<ScanWorkerInfoBean>> userScanWorkerInfo(@Query("workerId") String workerId);

    /**
     * A null argument is left out of the URL rather than sent as an empty value, so the server
     * sees the parameter as absent.
     */
    @POST("BorrowPowerOrderController/userBorrowPower.do")
    Observable<HttpResult<JSONObject>> userBorrowPower(@Query("workerId") String workerId, @Query("opeFlag") String opeFlag, @Query("roamCost") String roamCost);

    /**
     * Paging values are Strings, so callers convert numbers themselves; start "0" with pageSize
     * "10" yields ?start=0&pageSize=10, the same scheme used by the card, message, coupon and
     * transaction lists.
     */
    @POST("queryBorrowPowerOrderController/queryUserOrderList.do")
    Observable<HttpResult<List<OrderListBean.DataBean>>> queryUserOrderList(@Query("start") String start, @Query("pageSize") String pageSize);

    @POST("queryBorrowPowerOrderController/queryUserOrderDetail.do")
    Observable<HttpResult<BorrowedRecordDetalBean>> queryUserOrderDetail(@Query("orderId") String orderId);

    /**
     * With HttpResult<Object>, Gson builds data from whatever JSON arrives: objects become maps,
     * arrays become lists and numbers become Double, so a returned 1 reads as 1.0.
     */
    @POST("BorrowPowerOrderController/userCancelBorrowPower.do")
    Observable<HttpResult<Object>> userCancelBorrowPower(@Query("orderId") String orderId);

    /**
     * Sends devId as a form field, unlike most calls here, which put parameters in the URL.
     */
    @POST("CabinetOpeController/cabinetChangePower.do")
    @FormUrlEncoded
    Observable<HttpResult<Object>> cabinetChangePower(@Field("devId") String devId);

    /**
     * The only GET in the interface; it takes no parameters and relies on the session cookie.
     */
    @GET("CabinetOpeController/queryChangeStatus.do")
    Observable<HttpResult<Object>> queryChangeStatus();


    @POST("userMineMenuController/waitPayBillList.do")
    Observable<HttpResult<List<PayBillBean>>> waitPayBillList();

    @POST("payController/getBillPayInfo.do")
    Observable<HttpResult<JSONObject>> getBillPayInfo(@Query("billId") String billId, @Query("payWay") String payWay);

    /**
     * lon and lat are written with Java's double toString, so 116.4 stays "116.4" but 0.0001
     * becomes "1.0E-4".
     */
    @FormUrlEncoded
    @POST("StoreQueryController/querySurroundStoreInfo.do")
    Observable<HttpResult<List<StationBean>>> querySurroundStoreInfo(@Field("cityId") String cityId, @Field("lon") double lon, @Field("lat") double lat);

    @POST("userCardController/queryMyCardList.do")
    Observable<HttpResult<List<MyCardBean>>> queryMyCardList(@Query("start") String start, @Query("pageSize") String pageSize);

    @POST("userCardController/queryMyCardDetail.do")
    Observable<HttpResult<MonthCardDetalBean>> queryMyCardDetail(@Query("cardId") String cardId);

    @POST("userMessageController/queryUserMessage.do")
    Observable<HttpResult<MessgeBean>> queryUserMessage(@Query("start") String start, @Query("pageSize") String pageSize);

    @POST("userMessageController/readUserMessage.do")
    Observable<HttpResult<JSONObject>> readUserMessage(@Query("messageId") String messageId);

    @POST("buyCardController/buyCard.do")
    Observable<HttpResult<JSONObject>> buyCard(@Query("cardId") String cardId, @Query("payWay") String payWay);

    @POST("queryUserRealNameController/queryUserRealName.do")
    Observable<HttpResult<Object>> queryUserRealName(@Query("realNameId") String realNameId, @Query("userId") String userId);

    @POST("applyUserRealNameController/applyUserRealName.do")
    Observable<HttpResult<Object>> applyUserRealName(@Query("workerId") String workerId, @Query("realNameId") String realNameId);

    /**
     * Twelve String query parameters; Retrofit maps them by annotation name, yet because every
     * type is String the compiler cannot catch two arguments passed in swapped order.
     */
    @POST("applyUserRealNameController/operationUserRealName.do")
    Observable<HttpResult<Object>> operationUserRealName(@Query("operationType") String operationType, @Query("realNameId") String realNameId, @Query("idCardNumber") String idCardNumber, @Query("realName") String realName, @Query("cityId") String cityId, @Query("cityName") String cityName, @Query("inCompany") String inCompany, @Query("address") String address, @Query("photo1") String photo1, @Query("photo2") String photo2, @Query("photo3") String photo3, @Query("addressDetail") String addressDetail);

    @POST("buyCardController/queryCardInfo.do")
    Observable<HttpResult<CardInfo>> queryCardInfo();

    @POST(" buyCardController/queryDepositAndCard.do")
    Observable<HttpResult<Object>> queryDepositAndCard(@Query("powerTypeId") String powerTypeId, @Query("storeId") String storeId);

    /**
     * Four String query parameters that can also be swapped without a compile error.
     */
    @POST("buyCardController/buyDeposit.do")
    Observable<HttpResult<JSONObject>> buyDeposit(@Query("powerTypeId") String powerTypeId, @Query("cardId") String cardId, @Query("storeId") String storeId, @Query("payWay") String payWay);

    @POST("refundController/queryRefundInfo.do")
    Observable<HttpResult<JSONObject>> queryRefundInfo(@Query("queryFlag") String queryFlag, @Query("cardId") String cardId);

    @POST("refundController/refundDeposit.do")
    Observable<HttpResult<Object>> refundDeposit(@Query("accountName") String accountName, @Query("accountNum") String accountNum, @Query("bankName") String bankName);

    /**
     * Takes the same account fields as refundDeposit, plus the cardId of the card being refunded.
     */
    @POST("refundController/refundCard.do")
    Observable<HttpResult<Object>> refundCard(@Query("accountName") String accountName, @Query("accountNum") String accountNum, @Query("bankName") String bankName, @Query("cardId") String cardId);

    @POST("userCardController/cardActive.do")
    Observable<HttpResult<Object>> cardActive(@Query("cardId") String cardId);

    @POST("userCouponController/queryUserCouponList.do")
    Observable<HttpResult<List<CouponBean>>> queryUserCouponList(@Query("start") String start, @Query("pageSize") String pageSize);

    @POST("userCouponController/transCoupon.do")
    Observable<HttpResult<JSONObject>> transCoupon(@Query("couponId") String couponId, @Query("userPhone") String userPhone);

    @POST("userMineMenuController/homePageTipMessage.do")
    Observable<HttpResult<List<HomeMessgae>>> homePageTipMessage();

    /**
     * Adds a type filter on top of the shared start and pageSize paging.
     */
    @POST("userTransactionDetailController/queryMyTransactionList.do")
    Observable<HttpResult<List<TransactionBean>>> queryMyTransactionList(@Query("start") String start, @Query("pageSize") String pageSize, @Query("type") String type);
}
