/*
 * Fills PaymentDeskActivity's batteryId, cardId, stationId, payType and billId from the extras of
 * the intent that started it. Each field keeps its current value when the intent has no extras or
 * lacks that key.
 */
package com.xml.changebattery.ui.main.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class PaymentDeskActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    // The target must be a PaymentDeskActivity; anything else fails this cast with
    // ClassCastException.
    PaymentDeskActivity substitute = (PaymentDeskActivity)target;
    // getString with the field itself as default means a missing key leaves the field as it was.
    substitute.batteryId = substitute.getIntent().getExtras() == null ? substitute.batteryId : substitute.getIntent().getExtras().getString("batteryId", substitute.batteryId);
    substitute.cardId = substitute.getIntent().getExtras() == null ? substitute.cardId : substitute.getIntent().getExtras().getString("cardId", substitute.cardId);
    substitute.stationId = substitute.getIntent().getExtras() == null ? substitute.stationId : substitute.getIntent().getExtras().getString("stationId", substitute.stationId);
    substitute.payType = substitute.getIntent().getExtras() == null ? substitute.payType : substitute.getIntent().getExtras().getString("payType", substitute.payType);
    substitute.billId = substitute.getIntent().getExtras() == null ? substitute.billId : substitute.getIntent().getExtras().getString("billId", substitute.billId);
  }
}
