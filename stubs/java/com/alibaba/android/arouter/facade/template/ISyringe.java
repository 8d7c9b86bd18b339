/*
 * Stand-in for ARouter's ISyringe (com.alibaba:arouter-api). Why: the served arouter-api finds its
 * route tables only by scanning the APK's dex files (or through its Gradle plugin), which this
 * host lacks, so the whole router is stood in (see ARouter in launcher/). Written from the app's
 * use: the first commit's PaymentDeskActivity$$ARouter$$Autowired implements it.
 */
package com.alibaba.android.arouter.facade.template;

/** Fills a target object's fields (from its intent's extras). */
public interface ISyringe {
    void inject(Object target);
}
