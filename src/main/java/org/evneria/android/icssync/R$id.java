package org.evneria.android.icssync;

/**
 * Identifiers of views and menu items. A name used in several layout or menu files maps to one
 * shared constant here. Code finds views with these ids through findViewById, which returns null
 * when the current layout has no view with that id. Always use the constant rather than its
 * number, because the numbers can change when resources are regenerated.
 */
public final class R$id {
    public static final int LinearLayout01=0x7f09000b;
    public static final int LinearLayoutWelcome=0x7f090034;
    public static final int ScrollView01=0x7f09000a;
    public static final int TableLayout01=0x7f09001b;
    public static final int TableLayoutColor=0x7f090016;
    public static final int about_contentLayout=0x7f090001;
    public static final int about_contentScrollView=0x7f090000;
    public static final int about_eula_title=0x7f090006;
    /**
     * This constant and R$string.about_homepage share a name but are different resources with
     * different values. Both are plain ints, so passing one where the other is expected compiles
     * but fails or shows the wrong item at runtime.
     */
    public static final int about_homepage=0x7f090002;
    public static final int about_homepage_url=0x7f090003;
    public static final int about_nl_logo=0x7f090009;
    public static final int about_published=0x7f090008;
    public static final int about_showEula_button=0x7f090007;
    public static final int about_version=0x7f090004;
    public static final int about_version_right=0x7f090005;
    public static final int bottomButtonAddFeed=0x7f090031;
    public static final int bottomButtonExit=0x7f090033;
    public static final int bottomButtonSyncAllFeeds=0x7f090032;
    public static final int bottomGlobalSyncInterval=0x7f090030;
    public static final int bottomGroup=0x7f09002d;
    public static final int bottomLastGlobalSync=0x7f09002f;
    public static final int buttonCancel=0x7f09001d;
    public static final int buttonOK=0x7f09001c;
    public static final int buttonPickColor=0x7f090018;
    public static final int buttonSave=0x7f09004e;
    public static final int calendarListFeedRow=0x7f090020;
    public static final int calendarListFeedRowHeader=0x7f090021;
    public static final int calendarListRowCalendarAccountLabel=0x7f090029;
    public static final int calendarListRowCalendarAccountName=0x7f09002a;
    public static final int calendarListRowCalendarRowTimeZoneLabel=0x7f09002b;
    public static final int calendarListRowCalendarTimeZone=0x7f09002c;
    public static final int calendarListRowColor=0x7f090022;
    public static final int calendarListRowContent=0x7f090025;
    public static final int calendarListRowHeaderCalenderId=0x7f090023;
    public static final int calendarListRowHeaderText=0x7f090024;
    public static final int calendarListRowICSSyncIcon=0x7f090026;
    public static final int calendarListRowOwnerAccount=0x7f090028;
    public static final int calendarListRowOwnerAccountLabel=0x7f090027;
    public static final int calendar_edit_displayName_input=0x7f09001e;
    public static final int cancel_deletion=0x7f090074;
    /**
     * These names must equal the ids declared in the layout, character for character. Changing the
     * spelling only here breaks the lookup.
     */
    public static final int ceckBoxReadOnly=0x7f090014;
    public static final int ceckBoxUntrustedCertificates=0x7f090015;
    public static final int checkBoxWakeUpForSync=0x7f09004a;
    public static final int color_picker_view=0x7f090036;
    public static final int contextmenu_deleteCalendar=0x7f09006e;
    public static final int contextmenu_editCalendar=0x7f09006d;
    public static final int deleteFeed=0x7f090070;
    public static final int editFeed=0x7f09006f;
    public static final int feedColorDot=0x7f090017;
    public static final int feedRowColor=0x7f090060;
    public static final int feedRowContent=0x7f090064;
    public static final int feedRowHeader=0x7f09005f;
    public static final int feedRowHeaderText=0x7f090061;
    public static final int feedRowLastSyncFailure=0x7f09006b;
    public static final int feedRowLastSyncSuccessful=0x7f09006a;
    public static final int feedRowProgressbar=0x7f09006c;
    public static final int feedRowReadOnlyCalendar=0x7f090063;
    public static final int feedRowSyncDate=0x7f090066;
    public static final int feedRowSyncFailureMessage=0x7f090069;
    public static final int feedRowTodosAmount=0x7f090068;
    public static final int feedRowTodosText=0x7f090067;
    public static final int feedRowUrl=0x7f090065;
    public static final int feedRowUseGlobalSyncInterval=0x7f090062;
    public static final int home=0x7f09001f;
    public static final int home_menu_about=0x7f090077;
    public static final int home_menu_calendar_manager=0x7f09007a;
    public static final int home_menu_purchase=0x7f090079;
    public static final int home_menu_settings=0x7f090078;
    public static final int home_menu_test=0x7f09007b;
    public static final int homeactivity_bottomGroup_TableLayout=0x7f09002e;
    public static final int imageGlobalSyncInterval=0x7f09004b;
    public static final int labelCalendarName=0x7f090012;
    public static final int labelPassword=0x7f090010;
    public static final int labelSyncInterval=0x7f090019;
    public static final int labelUrl=0x7f09000c;
    public static final int labelUserName=0x7f09000e;
    public static final int linearLayout1=0x7f09003a;
    public static final int new_color_panel=0x7f090038;
    public static final int old_color_panel=0x7f090037;
    public static final int openics_buttonCreateFeed=0x7f090047;
    public static final int openics_buttonImport=0x7f090041;
    public static final int openics_contentDescription=0x7f09003c;
    public static final int openics_createFeedContainer=0x7f090042;
    public static final int openics_spinnerCalendar=0x7f09003e;
    public static final int openics_url=0x7f090044;
    public static final int perform_deletion_also_delete_calendar=0x7f090073;
    public static final int perform_deletion_only_syncfeed=0x7f090072;
    public static final int perform_full_clean=0x7f090071;
    /**
     * This id has the same name as R$layout.purchase but is a separate constant. Passing it to
     * setContentView would not load that layout.
     */
    public static final int purchase=0x7f09004f;
    public static final int purchase_apit_buyApp_button=0x7f090059;
    public static final int purchase_apit_buyApp_text=0x7f090058;
    public static final int purchase_buyApp_button=0x7f090057;
    public static final int purchase_buyApp_text=0x7f090056;
    public static final int purchase_contentLayout=0x7f090051;
    public static final int purchase_contentScrollView=0x7f090050;
    public static final int purchase_expireDate_key=0x7f090054;
    public static final int purchase_expireDate_value=0x7f090055;
    public static final int purchase_installDate_key=0x7f090052;
    public static final int purchase_installDate_value=0x7f090053;
    public static final int purchase_status_key=0x7f09005a;
    public static final int purchase_status_value=0x7f09005b;
    public static final int purchase_unlockNow_button=0x7f09005d;
    public static final int purchase_unlockNow_text=0x7f09005c;
    public static final int scrollView1=0x7f090039;
    public static final int showError=0x7f090075;
    public static final int spinnerGlobalSyncInterval=0x7f09004d;
    public static final int spinnerNetworkSettings=0x7f090049;
    /**
     * ShowSyncErrorActivity looks this view up after setting the sync_err layout and casts it to
     * EditText, so the view must stay an EditText.
     */
    public static final int syncErrorText=0x7f09005e;
    public static final int syncFeed=0x7f090076;
    public static final int syncInterval=0x7f09001a;
    public static final int tableLayout2=0x7f09003f;
    public static final int tableLayout3=0x7f090045;
    public static final int tableRow2=0x7f090040;
    public static final int tableRow4=0x7f090046;
    public static final int textCalendarName=0x7f090013;
    public static final int textPassword=0x7f090011;
    public static final int textUrl=0x7f09000d;
    public static final int textUsername=0x7f09000f;
    public static final int textView1=0x7f09003b;
    public static final int textView32=0x7f09003d;
    public static final int textView33=0x7f090043;
    public static final int textViewGlobalSyncInterval=0x7f09004c;
    public static final int textViewNetworkSettings=0x7f090048;
    public static final int welcomeWelcometext=0x7f090035;
}
