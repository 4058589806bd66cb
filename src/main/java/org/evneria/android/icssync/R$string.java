package org.evneria.android.icssync;

/**
 * Identifiers of string resources. The text behind an id can differ per locale, but the id stays
 * the same. Code must use these exact names, so misspelled names stay as they are unless the
 * resource is renamed too.
 */
public final class R$string {
    public static final int about_homepage=0x7f050044;
    public static final int about_homepage_url=0x7f050045;
    public static final int about_published=0x7f050046;
    public static final int about_published_right=0x7f050047;
    public static final int about_title=0x7f050042;
    public static final int about_version=0x7f050043;
    public static final int add_sync_feed_title=0x7f050034;
    public static final int app_name=0x7f050000;
    public static final int button_cancel=0x7f050003;
    public static final int button_exit=0x7f050004;
    public static final int button_ok=0x7f050001;
    public static final int button_save=0x7f050002;
    public static final int button_show=0x7f050005;
    public static final int calendar_edit_displayName_label=0x7f05004f;
    public static final int calendar_manager_context_deleteCalendar=0x7f050049;
    public static final int calendar_manager_context_editCalendar=0x7f05004a;
    public static final int calendar_manager_owneraccount=0x7f05004b;
    public static final int calendar_manager_syncaccount=0x7f05004c;
    public static final int calendar_manager_timezone=0x7f05004d;
    public static final int calendar_manager_title=0x7f050048;
    public static final int dialog_pleaseWait=0x7f050006;
    public static final int edit_calendar_title=0x7f05004e;
    public static final int eula_accept=0x7f05005b;
    public static final int eula_refuse=0x7f05005c;
    public static final int eula_title=0x7f05005a;
    /**
     * Each numbered pair is two separate resources. Code that needs both must look up both ids.
     */
    public static final int homeActivity_error_0=0x7f05001e;
    public static final int homeActivity_error_1=0x7f05001f;
    public static final int homeActivity_validityPeriod_expire_toaster0=0x7f05001c;
    public static final int homeActivity_validityPeriod_expire_toaster1=0x7f05001d;
    public static final int homeActivity_validityPeriod_expired=0x7f05001b;
    public static final int homeView_bottom_add_feed=0x7f050015;
    public static final int homeView_bottom_global_sync_interval=0x7f050019;
    public static final int homeView_bottom_global_sync_interval_nullvalue=0x7f05001a;
    public static final int homeView_bottom_last_global_sync=0x7f050017;
    public static final int homeView_bottom_last_global_sync_nullvalue=0x7f050018;
    public static final int homeView_bottom_sync_all_feeds=0x7f050016;
    public static final int homeView_context_deleteFeed=0x7f050008;
    public static final int homeView_context_editFeed=0x7f050007;
    public static final int homeView_context_showError=0x7f05000f;
    public static final int homeView_context_syncFeed=0x7f05000e;
    public static final int homeView_options_about=0x7f050010;
    public static final int homeView_options_calendar_manager=0x7f050011;
    public static final int homeView_options_purchase=0x7f050012;
    public static final int homeView_options_settings=0x7f050013;
    public static final int homeView_options_test=0x7f050014;
    public static final int homeView_submenu_delete_option_abortDeletion=0x7f05000c;
    public static final int homeView_submenu_delete_option_delete_also_delete_calendar=0x7f05000b;
    public static final int homeView_submenu_delete_option_delete_only_syncfeed=0x7f05000a;
    public static final int homeView_submenu_delete_option_full_clean=0x7f050009;
    public static final int homeView_submenu_delete_option_toaster_succesful=0x7f05000d;
    public static final int open_ics_title=0x7f050060;
    public static final int openics_chooseCalendar=0x7f05005d;
    public static final int openics_contentDescription_allDay=0x7f05006c;
    public static final int openics_contentDescription_durationPrefix=0x7f05006e;
    public static final int openics_contentDescription_endPrefix=0x7f05006d;
    public static final int openics_contentDescription_events=0x7f050068;
    public static final int openics_contentDescription_locationPrefix=0x7f05006a;
    public static final int openics_contentDescription_startPrefix=0x7f05006b;
    public static final int openics_contentDescription_summaryPrefix=0x7f050069;
    public static final int openics_contentDescription_todos=0x7f05006f;
    public static final int openics_createSyncFeed=0x7f050062;
    public static final int openics_createSyncFeedButtonText=0x7f050063;
    public static final int openics_errorParsingMessage=0x7f050067;
    public static final int openics_header=0x7f05005e;
    public static final int openics_importEvents=0x7f05005f;
    public static final int openics_importToCalendar=0x7f050061;
    public static final int openics_loadingAndParsingMessage=0x7f050066;
    public static final int openics_progressDialog_message=0x7f050065;
    public static final int openics_progressDialog_title=0x7f050064;
    public static final int preferences_activity_title=0x7f05003e;
    public static final int preferences_globalSyncInterval=0x7f05003f;
    public static final int preferences_networkOptions=0x7f050041;
    public static final int preferences_wakeUp_title=0x7f050040;
    public static final int purchase_apit_buyApp_button=0x7f050056;
    public static final int purchase_apit_buyApp_text=0x7f050057;
    public static final int purchase_buyApp_button=0x7f050055;
    public static final int purchase_buyApp_text=0x7f050054;
    public static final int purchase_expireDate=0x7f050052;
    public static final int purchase_installDate=0x7f050051;
    public static final int purchase_status_key=0x7f050053;
    public static final int purchase_title=0x7f050050;
    public static final int purchase_unlockNow_button=0x7f050059;
    public static final int purchase_unlockNow_text=0x7f050058;
    public static final int show_sync_error_title=0x7f050035;
    public static final int sync_feed_calendarName=0x7f05003a;
    public static final int sync_feed_list_no_items=0x7f050036;
    public static final int sync_feed_password=0x7f050039;
    public static final int sync_feed_pickColor=0x7f050033;
    public static final int sync_feed_readOnly=0x7f05003c;
    public static final int sync_feed_skipCertificateCheck=0x7f05003b;
    public static final int sync_feed_syncInterval=0x7f05003d;
    public static final int sync_feed_url=0x7f050037;
    public static final int sync_feed_username=0x7f050038;
    /**
     * Message texts used for sync error reporting. The numbers and letter codes are part of the
     * resource names, and any code choosing a message must use these exact spellings.
     */
    public static final int syncer_errormessage_401=0x7f050026;
    public static final int syncer_errormessage_403=0x7f050027;
    public static final int syncer_errormessage_404=0x7f050028;
    public static final int syncer_errormessage_500=0x7f05002c;
    public static final int syncer_errormessage_get_unknown=0x7f05002d;
    public static final int syncer_errormessage_m1_noConnection=0x7f050020;
    public static final int syncer_errormessage_m2_malFormedUrl=0x7f050021;
    public static final int syncer_errormessage_m4_unsupportedProtocol=0x7f050022;
    public static final int syncer_errormessage_m50=0x7f050029;
    public static final int syncer_errormessage_m51=0x7f05002a;
    public static final int syncer_errormessage_m52=0x7f05002b;
    public static final int syncer_errormessage_m5_ftp_problemOnConnection=0x7f050023;
    public static final int syncer_errormessage_m6_ftp_problemOnDataReceiving=0x7f050024;
    public static final int syncer_errormessage_m7_ftp_problemOnDataSending=0x7f050025;
    public static final int syncer_errormessage_parse_from_ical=0x7f05002f;
    public static final int syncer_errormessage_parse_into_ical=0x7f050030;
    public static final int syncer_errormessage_put_unknown=0x7f050032;
    public static final int syncer_errormessage_put_upload=0x7f050031;
    public static final int syncer_errormessage_unknown=0x7f05002e;
}
