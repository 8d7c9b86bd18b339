package com.xml.changebattery.ui.main.activity

/**
 * One tab of MyMonthCardActivity: its title.
 */
class TabData(val title: String)
