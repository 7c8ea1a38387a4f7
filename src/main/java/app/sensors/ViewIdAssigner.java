/*
 * Assigns Android view ids from fixed lookup tables. Each static setter takes a view and a key and
 * looks the key up in one private map built by a static initializer. If the key is present and the
 * view is not null, it calls setId with the stored value. Integer keys pick among the text,
 * edit-text, general and item tables, and string keys pick among the label, dynamic, error and
 * popup tables. The maps are filled once when the class initializes and are only read afterwards,
 * so no call order is required. A missing key or a null view leaves the view's current id
 * unchanged and raises no error.
 */
package app.sensors;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.resources.AttrIds;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract holder with only static members, so callers use the setters directly on the class. Each
 * map is declared next to the setter that reads it and is typed Map<K, Object>, so every setter
 * casts the looked-up value to Integer before passing it to setId, which unboxes it to int.
 */
public abstract class ViewIdAssigner {

    //Texts
    private static final Map<Integer, Object> textIntIds = new HashMap<Integer, Object>();
    static {
        // Keys are not contiguous: only 0 to 15 and 100 to 107 are present, so setTextViewId(tv,
        // 16) or setTextViewId(tv, 99) does nothing. A put with a key already in the map replaces
        // the earlier value, so each new key must be unique within this map.
        textIntIds.put(0, AttrIds.textView0);
        textIntIds.put(1, AttrIds.textView1);
        textIntIds.put(2, AttrIds.textView2);
        textIntIds.put(3, AttrIds.textView3);
        textIntIds.put(4, AttrIds.textView4);
        textIntIds.put(5, AttrIds.textView5);
        textIntIds.put(6, AttrIds.textView6);
        textIntIds.put(7, AttrIds.textView7);
        textIntIds.put(8, AttrIds.textView8);
        textIntIds.put(9, AttrIds.textView9);
        textIntIds.put(10, AttrIds.textView10);
        textIntIds.put(11, AttrIds.textView11);
        textIntIds.put(12, AttrIds.textView12);
        textIntIds.put(13, AttrIds.textView13);
        textIntIds.put(14, AttrIds.textView14);
        textIntIds.put(15, AttrIds.textView15);
        // The block for keys 100 to 107 maps to its own AttrIds fields. The key is used only for a
        // HashMap lookup, so the gap between 15 and 100 costs nothing and needs no filler entries.
        textIntIds.put(100, AttrIds.textView100);
        textIntIds.put(101, AttrIds.textView101);
        textIntIds.put(102, AttrIds.textView102);
        textIntIds.put(103, AttrIds.textView103);
        textIntIds.put(104, AttrIds.textView104);
        textIntIds.put(105, AttrIds.textView105);
        textIntIds.put(106, AttrIds.textView106);
        textIntIds.put(107, AttrIds.textView107);
    }

    /**
     * Gives a TextView the id stored under key in textIntIds. EditText extends TextView, so an
     * EditText passed here receives a textView id rather than an editText id; setEditTextId
     * assigns the latter.
     */
    public static void setTextViewId(TextView textView, int key) {
        // Checking containsKey before get keeps an unknown key from reaching the cast and
        // unboxing, where a null from get would throw NullPointerException. The null check on
        // textView likewise turns a null view into a silent no-op instead of a crash.
        if(textIntIds.containsKey(key) && textView != null) {
            // The cast assumes the stored value is an Integer. A value of any other type would
            // fail here with ClassCastException at call time, not when the class loads.
            textView.setId((Integer) textIntIds.get(key));
        }
    }

    // EditTexts
    private static final Map<Integer, Object> editTextIds = new HashMap<Integer, Object>();
    static {
        // Same key layout as textIntIds, 0 to 15 and 100 to 107, but the tables are independent.
        // For example, key 3 selects editText3 here and textView3 in the text table, so one key
        // means different ids depending on which setter is called.
        editTextIds.put(0, AttrIds.editText0);
        editTextIds.put(1, AttrIds.editText1);
        editTextIds.put(2, AttrIds.editText2);
        editTextIds.put(3, AttrIds.editText3);
        editTextIds.put(4, AttrIds.editText4);
        editTextIds.put(5, AttrIds.editText5);
        editTextIds.put(6, AttrIds.editText6);
        editTextIds.put(7, AttrIds.editText7);
        editTextIds.put(8, AttrIds.editText8);
        editTextIds.put(9, AttrIds.editText9);
        editTextIds.put(10, AttrIds.editText10);
        editTextIds.put(11, AttrIds.editText11);
        editTextIds.put(12, AttrIds.editText12);
        editTextIds.put(13, AttrIds.editText13);
        editTextIds.put(14, AttrIds.editText14);
        editTextIds.put(15, AttrIds.editText15);
        editTextIds.put(100, AttrIds.editText100);
        editTextIds.put(101, AttrIds.editText101);
        editTextIds.put(102, AttrIds.editText102);
        editTextIds.put(103, AttrIds.editText103);
        editTextIds.put(104, AttrIds.editText104);
        editTextIds.put(105, AttrIds.editText105);
        editTextIds.put(106, AttrIds.editText106);
        editTextIds.put(107, AttrIds.editText107);
        // Key 999 is present only in this map: setEditTextId(et, 999) assigns editText999, whereas
        // setTextViewId(tv, 999) does nothing.
        editTextIds.put(999, AttrIds.editText999);
    }

    /**
     * Same contract as setTextViewId, but over editTextIds. An id is set only when the key is
     * present and editText is not null; otherwise the call returns without effect.
     */
    public static void setEditTextId(EditText editText, int key){
        // The method returns nothing, so a caller cannot tell whether an id was applied. Reading
        // getId afterwards is the only way to check.
        if(editTextIds.containsKey(key) && editText != null) {
            editText.setId((Integer) editTextIds.get(key));
        }
    }

    //Views
    private static final Map<Integer, Object> viewIds = new HashMap<Integer, Object>();
    static {
        // Entries are grouped out of numeric order, but HashMap lookup ignores insertion order, so
        // new entries can go anywhere in this block. Present keys: 0, 5 to 21, 23, 25 to 27, 29,
        // 100 to 129, 200 to 219, 300 to 319, 400 to 419, 500, 600 to 619, 700 to 719, 1000 to
        // 1005, 2000 and 3000 to 3039.
        viewIds.put(0, AttrIds.view0);
        viewIds.put(1000, AttrIds.view1000);
        viewIds.put(1001, AttrIds.view1001);
        viewIds.put(1002, AttrIds.view1002);
        viewIds.put(1003, AttrIds.view1003);
        viewIds.put(1004, AttrIds.view1004);
        viewIds.put(1005, AttrIds.view1005);
        viewIds.put(5, AttrIds.view5);
        viewIds.put(6, AttrIds.view6);
        viewIds.put(7, AttrIds.view7);
        viewIds.put(100, AttrIds.view100);
        viewIds.put(101, AttrIds.view101);
        viewIds.put(102, AttrIds.view102);
        viewIds.put(103, AttrIds.view103);
        viewIds.put(104, AttrIds.view104);
        viewIds.put(105, AttrIds.view105);
        viewIds.put(106, AttrIds.view106);
        viewIds.put(107, AttrIds.view107);
        viewIds.put(108, AttrIds.view108);
        viewIds.put(109, AttrIds.view109);
        viewIds.put(110, AttrIds.view110);
        viewIds.put(111, AttrIds.view111);
        viewIds.put(112, AttrIds.view112);
        viewIds.put(113, AttrIds.view113);
        viewIds.put(114, AttrIds.view114);
        viewIds.put(115, AttrIds.view115);
        viewIds.put(116, AttrIds.view116);
        viewIds.put(117, AttrIds.view117);
        viewIds.put(118, AttrIds.view118);
        viewIds.put(119, AttrIds.view119);
        viewIds.put(120, AttrIds.view120);
        viewIds.put(121, AttrIds.view121);
        viewIds.put(122, AttrIds.view122);
        viewIds.put(123, AttrIds.view123);
        viewIds.put(124, AttrIds.view124);
        viewIds.put(125, AttrIds.view125);
        viewIds.put(126, AttrIds.view126);
        viewIds.put(127, AttrIds.view127);
        viewIds.put(128, AttrIds.view128);
        viewIds.put(129, AttrIds.view129);
        viewIds.put(8, AttrIds.view8);
        viewIds.put(9, AttrIds.view9);
        viewIds.put(10, AttrIds.view10);
        viewIds.put(200, AttrIds.view200);
        viewIds.put(201, AttrIds.view201);
        viewIds.put(202, AttrIds.view202);
        viewIds.put(203, AttrIds.view203);
        viewIds.put(204, AttrIds.view204);
        viewIds.put(205, AttrIds.view205);
        viewIds.put(206, AttrIds.view206);
        viewIds.put(207, AttrIds.view207);
        viewIds.put(208, AttrIds.view208);
        viewIds.put(209, AttrIds.view209);
        viewIds.put(210, AttrIds.view210);
        viewIds.put(211, AttrIds.view211);
        viewIds.put(212, AttrIds.view212);
        viewIds.put(213, AttrIds.view213);
        viewIds.put(214, AttrIds.view214);
        viewIds.put(215, AttrIds.view215);
        viewIds.put(216, AttrIds.view216);
        viewIds.put(217, AttrIds.view217);
        viewIds.put(218, AttrIds.view218);
        viewIds.put(219, AttrIds.view219);
        viewIds.put(11, AttrIds.view11);
        viewIds.put(12, AttrIds.view12);
        viewIds.put(13, AttrIds.view13);
        viewIds.put(14, AttrIds.view14);
        viewIds.put(15, AttrIds.view15);
        viewIds.put(16, AttrIds.view16);
        viewIds.put(17, AttrIds.view17);
        viewIds.put(18, AttrIds.view18);
        viewIds.put(19, AttrIds.view19);
        viewIds.put(20, AttrIds.view20);
        viewIds.put(21, AttrIds.view21);
        // Key 22 is not in this map, so setViewId(v, 22) leaves v's id alone. The same holds for
        // keys 1 to 4, 24 and 28, which fall between the small keys that are present.
        viewIds.put(23, AttrIds.view23);
        viewIds.put(2000, AttrIds.view2000);
        viewIds.put(300, AttrIds.view300);
        viewIds.put(301, AttrIds.view301);
        viewIds.put(302, AttrIds.view302);
        viewIds.put(303, AttrIds.view303);
        viewIds.put(304, AttrIds.view304);
        viewIds.put(305, AttrIds.view305);
        viewIds.put(306, AttrIds.view306);
        viewIds.put(307, AttrIds.view307);
        viewIds.put(308, AttrIds.view308);
        viewIds.put(309, AttrIds.view309);
        viewIds.put(310, AttrIds.view310);
        viewIds.put(311, AttrIds.view311);
        viewIds.put(312, AttrIds.view312);
        viewIds.put(313, AttrIds.view313);
        viewIds.put(314, AttrIds.view314);
        viewIds.put(315, AttrIds.view315);
        viewIds.put(316, AttrIds.view316);
        viewIds.put(317, AttrIds.view317);
        viewIds.put(318, AttrIds.view318);
        viewIds.put(319, AttrIds.view319);
        viewIds.put(25, AttrIds.view25);
        viewIds.put(26, AttrIds.view26);
        viewIds.put(27, AttrIds.view27);
        viewIds.put(500, AttrIds.view500);
        viewIds.put(29, AttrIds.view29);
        viewIds.put(400, AttrIds.view400);
        viewIds.put(401, AttrIds.view401);
        viewIds.put(402, AttrIds.view402);
        viewIds.put(403, AttrIds.view403);
        viewIds.put(404, AttrIds.view404);
        viewIds.put(405, AttrIds.view405);
        viewIds.put(406, AttrIds.view406);
        viewIds.put(407, AttrIds.view407);
        viewIds.put(408, AttrIds.view408);
        viewIds.put(409, AttrIds.view409);
        viewIds.put(410, AttrIds.view410);
        viewIds.put(411, AttrIds.view411);
        viewIds.put(412, AttrIds.view412);
        viewIds.put(413, AttrIds.view413);
        viewIds.put(414, AttrIds.view414);
        viewIds.put(415, AttrIds.view415);
        viewIds.put(416, AttrIds.view416);
        viewIds.put(417, AttrIds.view417);
        viewIds.put(418, AttrIds.view418);
        viewIds.put(419, AttrIds.view419);
        viewIds.put(3000, AttrIds.view3000);
        viewIds.put(3001, AttrIds.view3001);
        viewIds.put(3002, AttrIds.view3002);
        viewIds.put(3003, AttrIds.view3003);
        viewIds.put(3004, AttrIds.view3004);
        viewIds.put(3005, AttrIds.view3005);
        viewIds.put(3006, AttrIds.view3006);
        viewIds.put(3007, AttrIds.view3007);
        viewIds.put(3008, AttrIds.view3008);
        viewIds.put(3009, AttrIds.view3009);
        viewIds.put(3010, AttrIds.view3010);
        viewIds.put(3011, AttrIds.view3011);
        viewIds.put(3012, AttrIds.view3012);
        viewIds.put(3013, AttrIds.view3013);
        viewIds.put(3014, AttrIds.view3014);
        viewIds.put(3015, AttrIds.view3015);
        viewIds.put(3016, AttrIds.view3016);
        viewIds.put(3017, AttrIds.view3017);
        viewIds.put(3018, AttrIds.view3018);
        viewIds.put(3019, AttrIds.view3019);
        viewIds.put(3020, AttrIds.view3020);
        viewIds.put(3021, AttrIds.view3021);
        viewIds.put(3022, AttrIds.view3022);
        viewIds.put(3023, AttrIds.view3023);
        viewIds.put(3024, AttrIds.view3024);
        viewIds.put(3025, AttrIds.view3025);
        viewIds.put(3026, AttrIds.view3026);
        viewIds.put(3027, AttrIds.view3027);
        viewIds.put(3028, AttrIds.view3028);
        viewIds.put(3029, AttrIds.view3029);
        viewIds.put(3030, AttrIds.view3030);
        viewIds.put(3031, AttrIds.view3031);
        viewIds.put(3032, AttrIds.view3032);
        viewIds.put(3033, AttrIds.view3033);
        viewIds.put(3034, AttrIds.view3034);
        viewIds.put(3035, AttrIds.view3035);
        viewIds.put(3036, AttrIds.view3036);
        viewIds.put(3037, AttrIds.view3037);
        viewIds.put(3038, AttrIds.view3038);
        viewIds.put(3039, AttrIds.view3039);
        viewIds.put(600, AttrIds.view600);
        viewIds.put(601, AttrIds.view601);
        viewIds.put(602, AttrIds.view602);
        viewIds.put(603, AttrIds.view603);
        viewIds.put(604, AttrIds.view604);
        viewIds.put(605, AttrIds.view605);
        viewIds.put(606, AttrIds.view606);
        viewIds.put(607, AttrIds.view607);
        viewIds.put(608, AttrIds.view608);
        viewIds.put(609, AttrIds.view609);
        viewIds.put(610, AttrIds.view610);
        viewIds.put(611, AttrIds.view611);
        viewIds.put(612, AttrIds.view612);
        viewIds.put(613, AttrIds.view613);
        viewIds.put(614, AttrIds.view614);
        viewIds.put(615, AttrIds.view615);
        viewIds.put(616, AttrIds.view616);
        viewIds.put(617, AttrIds.view617);
        viewIds.put(618, AttrIds.view618);
        viewIds.put(619, AttrIds.view619);
        viewIds.put(700, AttrIds.view700);
        viewIds.put(701, AttrIds.view701);
        viewIds.put(702, AttrIds.view702);
        viewIds.put(703, AttrIds.view703);
        viewIds.put(704, AttrIds.view704);
        viewIds.put(705, AttrIds.view705);
        viewIds.put(706, AttrIds.view706);
        viewIds.put(707, AttrIds.view707);
        viewIds.put(708, AttrIds.view708);
        viewIds.put(709, AttrIds.view709);
        viewIds.put(710, AttrIds.view710);
        viewIds.put(711, AttrIds.view711);
        viewIds.put(712, AttrIds.view712);
        viewIds.put(713, AttrIds.view713);
        viewIds.put(714, AttrIds.view714);
        viewIds.put(715, AttrIds.view715);
        viewIds.put(716, AttrIds.view716);
        viewIds.put(717, AttrIds.view717);
        viewIds.put(718, AttrIds.view718);
        viewIds.put(719, AttrIds.view719);
    }

    /**
     * Looks key up in viewIds, the largest table. setIntKeyId also takes a View and an int, but
     * this method maps key 5 to view5, while setIntKeyId maps it to itemView5; the setter chosen
     * decides the id namespace.
     */
    public static void setViewId(View view, int key){
        // Both conditions must hold before setId runs. A failed lookup and a null view look the
        // same to the caller, since in either case the view keeps whatever id it had.
        if(viewIds.containsKey(key) && view != null) {
            view.setId((Integer) viewIds.get(key));
        }
    }

    /**
     * String-keyed table that setIdByKey consults for keys without the dynamic_ prefix. Lookup is
     * exact and case-sensitive, so "TDSChoiceMessage" matches but "TdsChoiceMessage" does not.
     * Several keys, such as ResultResponse, SerialNumber and ApplicationCounter1 to 8, also appear
     * in dynamicIds, where they map to different AttrIds fields.
     */
    private static final Map<String, Object> stringIds = new HashMap<String, Object>();
    static {
        stringIds.put("GetActivationDataWaitMessage", AttrIds.labelGetActivationDataWaitMessage);
        stringIds.put("OnlineServerActivationWaitMessage", AttrIds.labelOnlineServerActivationWaitMessage);
        stringIds.put("ResultResponse", AttrIds.labelResultResponse);
        stringIds.put("ResultHostCode", AttrIds.labelResultHostCode);
        stringIds.put("ResultRemainingTime", AttrIds.labelResultRemainingTime);
        stringIds.put("ClipboardCopyResponse", AttrIds.labelClipboardCopyResponse);
        stringIds.put("ClipboardCopyHostCode", AttrIds.labelClipboardCopyHostCode);
        stringIds.put("ClipboardCopySerial", AttrIds.labelClipboardCopySerial);
        stringIds.put("TDSChoiceMessage", AttrIds.labelTdsChoiceMessage);
        stringIds.put("TDSChoiceAlways", AttrIds.labelTdsChoiceAlways);
        stringIds.put("TDSChoiceNever", AttrIds.labelTdsChoiceNever);
        stringIds.put("TDSChoiceLater", AttrIds.labelTdsChoiceLater);
        stringIds.put("GetTDSListWaitMessage", AttrIds.labelGetTdsListWaitMessage);
        stringIds.put("TransactionValidationtWaitMessage", AttrIds.labelTransactionValidationWaitMessage);
        stringIds.put("ReceivedHostCode", AttrIds.labelReceivedHostCode);
        stringIds.put("GetServerTimeWaitMessage", AttrIds.labelGetServerTimeWaitMessage);
        stringIds.put("ServerTime", AttrIds.labelServerTime);
        stringIds.put("SerialNumber", AttrIds.labelSerialNumber);
        stringIds.put("ApplicationCounter", AttrIds.labelApplicationCounter);
        stringIds.put("PhoneGMTTime", AttrIds.labelPhoneGmtTime);
        stringIds.put("ClientServerTimeShift", AttrIds.labelClientServerTimeShift);
        stringIds.put("RegistrationIdentifier", AttrIds.labelRegistrationIdentifier);
        stringIds.put("UserIdentifier", AttrIds.labelUserIdentifier);
        stringIds.put("ProviderInfo", AttrIds.labelProviderInfo);
        stringIds.put("Build", AttrIds.labelBuild);
        stringIds.put("EnableMessage", AttrIds.labelEnableMessage);
        stringIds.put("ConfirmationMessage", AttrIds.labelConfirmationMessage);
        stringIds.put("MultiDeviceLicenseActivationSuccess", AttrIds.labelMultiDeviceLicenseActivationSuccess);
        stringIds.put("MultiDeviceLicenseActivationScanImageMessage", AttrIds.labelMultiDeviceLicenseActivationScanImageMessage);
        stringIds.put("ReplaceInstanceConfirmationMessage", AttrIds.labelReplaceInstanceConfirmationMessage);
        stringIds.put("WarningMessage", AttrIds.labelWarningMessage);
        stringIds.put("PressOkMessage", AttrIds.labelPressOkMessage);
        stringIds.put("DeleteInstanceConfirmationMessage", AttrIds.labelDeleteInstanceConfirmationMessage);
        stringIds.put("InternalValidationWaitMessage", AttrIds.labelInternalValidationWaitMessage);
        // ApplicationCounter1 to ApplicationCounter8 are keys distinct from ApplicationCounter
        // above. A key with a numeric suffix never falls back to the unsuffixed entry.
        stringIds.put("ApplicationCounter1", AttrIds.labelApplicationCounter1);
        stringIds.put("ApplicationCounter2", AttrIds.labelApplicationCounter2);
        stringIds.put("ApplicationCounter3", AttrIds.labelApplicationCounter3);
        stringIds.put("ApplicationCounter4", AttrIds.labelApplicationCounter4);
        stringIds.put("ApplicationCounter5", AttrIds.labelApplicationCounter5);
        stringIds.put("ApplicationCounter6", AttrIds.labelApplicationCounter6);
        stringIds.put("ApplicationCounter7", AttrIds.labelApplicationCounter7);
        stringIds.put("ApplicationCounter8", AttrIds.labelApplicationCounter8);
    }

    // Keys starting with "dynamic_" are looked up in dynamicIds without that prefix
    public static void setIdByKey(View view, String key) {
        // Unlike the map-only setters, this method needs an explicit null check on key, because
        // key.startsWith would throw NullPointerException on a null key.
        if(view != null && key != null) {
            // The prefix alone decides the table. A dynamic_ key that misses in dynamicIds does
            // not fall back to stringIds, so setIdByKey(v, "dynamic_Foo") does nothing even if
            // stringIds had "Foo".
            if(key.startsWith("dynamic_")){
                // String.replace removes every occurrence of "dynamic_", not just the leading one.
                // So "dynamic_Title" becomes "Title", "dynamic_dynamic_Title" also becomes
                // "Title", and both then select dynamicTitle.
                String dynamicKey = key.replace("dynamic_", "");
                // dynamicIds is declared further down the file, but all static initializers run
                // when the class initializes, before any other class can call this method, so the
                // map is already filled here.
                if(dynamicIds.containsKey(dynamicKey)){
                    view.setId((Integer) dynamicIds.get(dynamicKey));
                }
            }else if(stringIds.containsKey(key)) {
                view.setId((Integer) stringIds.get(key));
            }
        }
    }

    //Dynamic Ids
    private static final Map<String, Object> dynamicIds = new HashMap<String, Object>();
    static {
        // Read by two setters: setIdByKey, which strips the dynamic_ prefix first, and
        // setIdFromName, which takes the bare name. A new entry here becomes reachable through
        // both.
        dynamicIds.put("ResultResponse", AttrIds.dynamicResultResponse);
        dynamicIds.put("ResultHostCode", AttrIds.dynamicResultHostCode);
        dynamicIds.put("TDSList", AttrIds.dynamicTdsList);
        dynamicIds.put("TDSDetails", AttrIds.dynamicTdsDetails);
        dynamicIds.put("SerialNumber", AttrIds.dynamicSerialNumber);
        dynamicIds.put("ApplicationCounter1", AttrIds.dynamicApplicationCounter1);
        dynamicIds.put("ApplicationCounter2", AttrIds.dynamicApplicationCounter2);
        dynamicIds.put("ApplicationCounter3", AttrIds.dynamicApplicationCounter3);
        dynamicIds.put("ApplicationCounter4", AttrIds.dynamicApplicationCounter4);
        dynamicIds.put("ApplicationCounter5", AttrIds.dynamicApplicationCounter5);
        dynamicIds.put("ApplicationCounter6", AttrIds.dynamicApplicationCounter6);
        dynamicIds.put("ApplicationCounter7", AttrIds.dynamicApplicationCounter7);
        dynamicIds.put("ApplicationCounter8", AttrIds.dynamicApplicationCounter8);
        dynamicIds.put("PhoneGMTTime", AttrIds.dynamicPhoneGmtTime);
        dynamicIds.put("ClientServerTimeShift", AttrIds.dynamicClientServerTimeShift);
        dynamicIds.put("RegistrationIdentifier", AttrIds.dynamicRegistrationIdentifier);
        dynamicIds.put("UserIdentifier", AttrIds.dynamicUserIdentifier);
        dynamicIds.put("Build", AttrIds.dynamicBuild);
        dynamicIds.put("InstanceList", AttrIds.dynamicInstanceList);
        dynamicIds.put("LanguageList", AttrIds.dynamicLanguageList);
        dynamicIds.put("DeviceCode", AttrIds.dynamicDeviceCode);
        dynamicIds.put("Title", AttrIds.dynamicTitle);
        dynamicIds.put("Keys", AttrIds.dynamicKeys);
        dynamicIds.put("Values", AttrIds.dynamicValues);
        dynamicIds.put("FreeText", AttrIds.dynamicFreeText);
    }

    /**
     * Looks key up directly in dynamicIds with no prefix handling, so setIdFromName(v, "Title")
     * and setIdByKey(v, "dynamic_Title") assign the same id. Passing "dynamic_Title" here finds
     * nothing and leaves the view unchanged.
     */
    public static void setIdFromName(View view, String key) {
        // No separate null check on key is needed. No null key is ever put, so
        // HashMap.containsKey(null) is false and a null key simply skips setId.
        if(dynamicIds.containsKey(key) && view != null) {
            view.setId((Integer) dynamicIds.get(key));
        }
    }

    //Errors
    private static final Map<String, Object> errorIds = new HashMap<String, Object>();
    static {
        // Only setErrorId reads this table, so setIdByKey never resolves an error key. For
        // example, passing "PasswordWeak" to setIdByKey finds nothing, because stringIds has no
        // such entry.
        errorIds.put("IdentifierEmpty", AttrIds.errorIdentifierEmpty);
        errorIds.put("AuthorizationCodeEmpty", AttrIds.errorAuthorizationCodeEmpty);
        errorIds.put("AuthorizationCodeInvalid", AttrIds.errorAuthorizationCodeInvalid);
        errorIds.put("ActivationDataMissing", AttrIds.errorActivationDataMissing);
        errorIds.put("ActivationDataInconsistent", AttrIds.errorActivationDataInconsistent);
        errorIds.put("ActivationDataIncorrectLength", AttrIds.errorActivationDataIncorrectLength);
        errorIds.put("ActivationDataIncorrectFormat", AttrIds.errorActivationDataIncorrectFormat);
        errorIds.put("EventReactivationCounterIncorrectLength", AttrIds.errorEventReactivationCounterIncorrectLength);
        errorIds.put("EventReactivationCounterIncorrectFormat", AttrIds.errorEventReactivationCounterIncorrectFormat);
        errorIds.put("EventReactivationCounterInvalid", AttrIds.errorEventReactivationCounterInvalid);
        errorIds.put("ActivationPasswordEmpty", AttrIds.errorActivationPasswordEmpty);
        errorIds.put("ActivationPasswordInvalid", AttrIds.errorActivationPasswordInvalid);
        errorIds.put("PasswordWeak", AttrIds.errorPasswordWeak);
        errorIds.put("ConfirmationPasswordIncorrect", AttrIds.errorConfirmationPasswordIncorrect);
        errorIds.put("UserIdentifierEmpty", AttrIds.errorUserIdentifierEmpty);
        errorIds.put("ChallengeEmpty", AttrIds.errorChallengeEmpty);
        errorIds.put("StaticVectorIncorrectLength", AttrIds.errorStaticVectorIncorrectLength);
        errorIds.put("StaticVectorIncorrectFormat", AttrIds.errorStaticVectorIncorrectFormat);
        errorIds.put("SerialNumberEmpty", AttrIds.errorSerialNumberEmpty);
        errorIds.put("SerialNumberIncorrectLength", AttrIds.errorSerialNumberIncorrectLength);
        errorIds.put("ActivationCodeEmpty", AttrIds.errorActivationCodeEmpty);
        errorIds.put("ActivationCodeIncorrectLength", AttrIds.errorActivationCodeIncorrectLength);
        errorIds.put("ActivationCodeIncorrectFormat", AttrIds.errorActivationCodeIncorrectFormat);
        errorIds.put("ActivationCodeInvalid", AttrIds.errorActivationCodeInvalid);
        errorIds.put("ImageInvalid", AttrIds.errorImageInvalid);
        errorIds.put("ChallengeTooShort", AttrIds.errorChallengeTooShort);
        errorIds.put("ChallengeTooLong", AttrIds.errorChallengeTooLong);
        errorIds.put("PasswordWrong", AttrIds.errorPasswordWrong);
        errorIds.put("PasswordCharactersNotAlphanumeric", AttrIds.errorPasswordCharactersNotAlphanumeric);
        errorIds.put("PasswordCharactersNotNumeric", AttrIds.errorPasswordCharactersNotNumeric);
        errorIds.put("NewPasswordCharactersNotAlphanumeric", AttrIds.errorNewPasswordCharactersNotAlphanumeric);
        errorIds.put("NewPasswordCharactersNotNumeric", AttrIds.errorNewPasswordCharactersNotNumeric);
        errorIds.put("OldPasswordCharactersNotAlphanumeric", AttrIds.errorOldPasswordCharactersNotAlphanumeric);
        errorIds.put("OldPasswordCharactersNotNumeric", AttrIds.errorOldPasswordCharactersNotNumeric);
        errorIds.put("DataField1TooShort", AttrIds.errorDataField1TooShort);
        errorIds.put("DataField2TooShort", AttrIds.errorDataField2TooShort);
        errorIds.put("DataField3TooShort", AttrIds.errorDataField3TooShort);
        errorIds.put("DataField4TooShort", AttrIds.errorDataField4TooShort);
        errorIds.put("DataField5TooShort", AttrIds.errorDataField5TooShort);
        errorIds.put("DataField6TooShort", AttrIds.errorDataField6TooShort);
        errorIds.put("DataField7TooShort", AttrIds.errorDataField7TooShort);
        errorIds.put("DataField8TooShort", AttrIds.errorDataField8TooShort);
        errorIds.put("DataFieldsNotContiguous", AttrIds.errorDataFieldsNotContiguous);
        errorIds.put("DataFieldsCharactersInvalid", AttrIds.errorDataFieldsCharactersInvalid);
        errorIds.put("TDSListEmpty", AttrIds.errorTdsListEmpty);
        errorIds.put("TDSInvalidDataFields", AttrIds.errorTdsInvalidDataFields);
        errorIds.put("TDSInvalidDataFieldsNumber", AttrIds.errorTdsInvalidDataFieldsNumber);
        errorIds.put("OldPasswordEmpty", AttrIds.errorOldPasswordEmpty);
        errorIds.put("OldPasswordTooShort", AttrIds.errorOldPasswordTooShort);
        errorIds.put("NewPasswordEmpty", AttrIds.errorNewPasswordEmpty);
        errorIds.put("NewPasswordTooShort", AttrIds.errorNewPasswordTooShort);
        errorIds.put("PasswordEmpty", AttrIds.errorPasswordEmpty);
        errorIds.put("PasswordTooShort", AttrIds.errorPasswordTooShort);
        errorIds.put("ApplicationLocked", AttrIds.errorApplicationLocked);
        errorIds.put("NetworkNotReachable", AttrIds.errorNetworkNotReachable);
        errorIds.put("HttpError", AttrIds.errorHttpError);
        errorIds.put("InternalValidationError", AttrIds.errorInternalValidationError);
        errorIds.put("CouldNotParseHTTPResponse", AttrIds.errorCouldNotParseHttpResponse);
        errorIds.put("CouldNotInitializeServerTime", AttrIds.errorCouldNotInitializeServerTime);
        errorIds.put("AutoLaunchError", AttrIds.errorAutoLaunchError);
        errorIds.put("AutoLaunchSerialNumberNotFound", AttrIds.errorAutoLaunchSerialNumberNotFound);
        errorIds.put("InstanceNameEmpty", AttrIds.errorInstanceNameEmpty);
        errorIds.put("InstanceNameAlreadyUsed", AttrIds.errorInstanceNameAlreadyUsed);
        errorIds.put("SerialNumberAlreadyActivated", AttrIds.errorSerialNumberAlreadyActivated);
        errorIds.put("RootDetection", AttrIds.errorRootDetection);
        errorIds.put("InternalError", AttrIds.errorInternalError);
        errorIds.put("TokenDerivationNotSupported", AttrIds.errorTokenDerivationNotSupported);
        errorIds.put("SVModified", AttrIds.errorSvModified);
        errorIds.put("MultiDeviceActivationCryptoApplicationIndexIncorrect", AttrIds.errorMultiDeviceActivationCryptoApplicationIndexIncorrect);
        errorIds.put("MultiDeviceLicenseActivationMessageImageNotValid", AttrIds.errorMultiDeviceLicenseActivationMessageImageNotValid);
        errorIds.put("MultiDeviceLicenseActivationMessageSignatureNotValid", AttrIds.errorMultiDeviceLicenseActivationMessageSignatureNotValid);
        errorIds.put("MultiDeviceLicenseActivationMessageGroupIncorrect", AttrIds.errorMultiDeviceLicenseActivationMessageGroupIncorrect);
        errorIds.put("MultiDeviceInstanceActivationMessageImageNotValid", AttrIds.errorMultiDeviceInstanceActivationMessageImageNotValid);
        errorIds.put("MultiDeviceInstanceActivationMessageLicenseIncorrect", AttrIds.errorMultiDeviceInstanceActivationMessageLicenseIncorrect);
        errorIds.put("MultiDeviceInstanceActivationMessageSignatureNotValid", AttrIds.errorMultiDeviceInstanceActivationMessageSignatureNotValid);
        errorIds.put("MultiDeviceInstanceActivationMessageDeviceIdIncorrect", AttrIds.errorMultiDeviceInstanceActivationMessageDeviceIdIncorrect);
        errorIds.put("ReplaceInstanceNotPermitted", AttrIds.errorReplaceInstanceNotPermitted);
        errorIds.put("MultiInstanceNotPermitted", AttrIds.errorMultiInstanceNotPermitted);
        errorIds.put("CameraMandatory", AttrIds.errorCameraMandatory);
        errorIds.put("TransactionMessageImageNotValid", AttrIds.errorTransactionMessageImageNotValid);
        errorIds.put("TransactionMessageLicenseIncorrect", AttrIds.errorTransactionMessageLicenseIncorrect);
        errorIds.put("TransactionMessageSignatureNotValid", AttrIds.errorTransactionMessageSignatureNotValid);
        errorIds.put("TransactionMessageNotValid", AttrIds.errorTransactionMessageNotValid);
        errorIds.put("TransactionMessageCryptoApplicationIndexIncorrect", AttrIds.errorTransactionMessageCryptoApplicationIndexIncorrect);
        errorIds.put("DeactivateMessageLicenseIncorrect", AttrIds.errorDeactivateMessageLicenseIncorrect);
        errorIds.put("DeactivateMessageSignatureNotValid", AttrIds.errorDeactivateMessageSignatureNotValid);
        errorIds.put("DeactivateMessageInstanceIncorrect", AttrIds.errorDeactivateMessageInstanceIncorrect);
        errorIds.put("DeactivateMessageNotValid", AttrIds.errorDeactivateMessageNotValid);
    }

    /**
     * Same guarded lookup as the other setters, over errorIds. An absent key, a null key or a null
     * view each leave the view's id as it was.
     */
    public static void setErrorId(View view, String key) {
        if(errorIds.containsKey(key) && view != null) {
            view.setId((Integer) errorIds.get(key));
        }
    }

    //Popups
    private static final Map<String, Object> popupIds = new HashMap<String, Object>();
    static {
        // Keys here include the popup_ prefix itself, whereas setIdByKey strips the dynamic_
        // prefix before looking in dynamicIds. So setPopupId(v, "deactivation") finds nothing, and
        // the full string "popup_deactivation" is required.
        popupIds.put("popup_biometricSensorActivation", AttrIds.popupBiometricSensorActivation);
        popupIds.put("popup_biometricSensorDeactivation", AttrIds.popupBiometricSensorDeactivation);
        popupIds.put("popup_deactivation", AttrIds.popupDeactivation);
        popupIds.put("popup_deleteInstance", AttrIds.popupDeleteInstance);
        popupIds.put("popup_dpplusEnable", AttrIds.popupDpplusEnable);
        popupIds.put("popup_replaceInstance", AttrIds.popupReplaceInstance);
        popupIds.put("popup_tdsChoice", AttrIds.popupTdsChoice);
        popupIds.put("popup_mockedQRCode", AttrIds.popupMockedQrCode);
    }

    /**
     * Looks key up in popupIds exactly as given and sets the stored id on view when the key is
     * present and the view is not null. setIdByKey does not consult this table, so a popup_ key
     * passed there falls through to stringIds and, with the current entries, sets nothing.
     */
    public static void setPopupId(View view, String key) {
        if(popupIds.containsKey(key) && view != null) {
            view.setId((Integer) popupIds.get(key));
        }
    }

    //View
    private static final Map<Integer, Object> viewIntIds = new HashMap<Integer, Object>();
    static {
        // Keys run from 0 to 43 with 11 as the only gap, though they are inserted out of order. So
        // setIntKeyId(v, 11) leaves v unchanged, while keys 10 and 12 assign itemView10 and
        // itemView12.
        viewIntIds.put(0, AttrIds.itemView0);
        viewIntIds.put(1, AttrIds.itemView1);
        viewIntIds.put(2, AttrIds.itemView2);
        viewIntIds.put(3, AttrIds.itemView3);
        viewIntIds.put(4, AttrIds.itemView4);
        viewIntIds.put(5, AttrIds.itemView5);
        viewIntIds.put(6, AttrIds.itemView6);
        viewIntIds.put(7, AttrIds.itemView7);
        viewIntIds.put(8, AttrIds.itemView8);
        viewIntIds.put(13, AttrIds.itemView13);
        viewIntIds.put(14, AttrIds.itemView14);
        viewIntIds.put(17, AttrIds.itemView17);
        viewIntIds.put(18, AttrIds.itemView18);
        viewIntIds.put(19, AttrIds.itemView19);
        viewIntIds.put(20, AttrIds.itemView20);
        viewIntIds.put(21, AttrIds.itemView21);
        viewIntIds.put(22, AttrIds.itemView22);
        viewIntIds.put(23, AttrIds.itemView23);
        viewIntIds.put(24, AttrIds.itemView24);
        viewIntIds.put(25, AttrIds.itemView25);
        viewIntIds.put(26, AttrIds.itemView26);
        viewIntIds.put(27, AttrIds.itemView27);
        // Entries from here on are out of numeric order. Placement has no effect on lookup, but
        // checking for a duplicate before adding a key means scanning the whole block, since a
        // second put with the same key silently replaces the first.
        viewIntIds.put(9, AttrIds.itemView9);
        viewIntIds.put(28, AttrIds.itemView28);
        viewIntIds.put(15, AttrIds.itemView15);
        viewIntIds.put(30, AttrIds.itemView30);
        viewIntIds.put(16, AttrIds.itemView16);
        viewIntIds.put(12, AttrIds.itemView12);
        viewIntIds.put(29, AttrIds.itemView29);
        viewIntIds.put(10, AttrIds.itemView10);
        viewIntIds.put(37, AttrIds.itemView37);
        viewIntIds.put(35, AttrIds.itemView35);
        viewIntIds.put(36, AttrIds.itemView36);
        viewIntIds.put(32, AttrIds.itemView32);
        viewIntIds.put(33, AttrIds.itemView33);
        viewIntIds.put(34, AttrIds.itemView34);
        viewIntIds.put(31, AttrIds.itemView31);
        viewIntIds.put(38, AttrIds.itemView38);
        viewIntIds.put(39, AttrIds.itemView39);
        viewIntIds.put(40, AttrIds.itemView40);
        viewIntIds.put(41, AttrIds.itemView41);
        viewIntIds.put(42, AttrIds.itemView42);
        viewIntIds.put(43, AttrIds.itemView43);
    }

    /**
     * Same View and int signature as setViewId but backed by viewIntIds, so the two can assign
     * different ids for one key: key 0 gives itemView0 here and view0 there. Callers must pick the
     * setter for the id namespace they expect.
     */
    public static void setIntKeyId(View view, int key) {
        // The containsKey guard keeps a null from get away from setId's int parameter, where
        // unboxing it would throw NullPointerException.
        if(viewIntIds.containsKey(key) && view != null) {
            // The cast relies on every value in viewIntIds being an Integer; a value of any other
            // type would throw ClassCastException at this point.
            view.setId((Integer) viewIntIds.get(key));
        }
    }
}
