/*
 * Stand-in for ARouter's SerializationService (com.alibaba:arouter-api). Why: see ARouter in
 * launcher/ (the served router cannot find its tables on this host). The app only names this type,
 * in PaymentDeskActivity$$ARouter$$Autowired, to look it up with
 * ARouter.getInstance().navigation(SerializationService.class); this stand-in registers no
 * service, so that look-up answers null and the type needs no members.
 */
package com.alibaba.android.arouter.facade.service;

/** A service that turns objects into JSON and back; no implementation is registered here. */
public interface SerializationService {
}
