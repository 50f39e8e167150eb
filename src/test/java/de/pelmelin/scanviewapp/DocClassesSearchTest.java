/*
 * Robolectric tests that drive DocClassesActivity against the server that AppDriver.profile
 * prepares before each test. Each test expands the class tree, opens a class's search form, fills
 * or scans field values, and checks either what the form shows or the document IDs that
 * DocumentsActivity lists after a search. The helpers find views by their shown text or by an
 * input's hint, click the nearest ancestor that has a click listener, and complete the scan and
 * word-list screens. They do this by building those activities from the intent started for result
 * and handing their result back. AppDriver.idle follows every action so the app's tasks and posted
 * work finish before the next step.
 */
package de.pelmelin.scanviewapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.pelmelin.scanviewapp.adddocument.AddDocumentActivity;
import de.pelmelin.scanviewapp.docclasses.DocClassesActivity;
import de.pelmelin.scanviewapp.documents.DocumentsActivity;
import de.pelmelin.scanviewapp.wordlist.WordListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.sudar.zxingorient.ZxingOrientScanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Document classes, the class search form, word lists, scans and the search of a class. */
@RunWith(AppTestRunner.class)
public class DocClassesSearchTest {

    @Before
    public void setUp() throws Exception {
        // Storage and camera are granted up front so no screen stops at a permission request; only
        // the cancelled-camera test denies the camera again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // profile stops any earlier server, so each test starts from the server's start data,
        // signed in as demo/demo without sign-on.
        AppDriver.profile(false, "demo", "demo");
    }

    @Test
    public void theTreeShowsTheClassesMarksMatchesAndReloads() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        click(text(a, "Finance"));
        AppDriver.idle();
        // Before any search the Invoices row shows the class icon and plain black text.
        assertEquals(R.mipmap.doc_class_icon, icon(a, "Invoices"));
        int black = a.getColor(R.color.black);
        assertEquals(black, text(a, "Invoices").getCurrentTextColor());

        ((com.arlib.floatingsearchview.FloatingSearchView) a.findViewById(R.id.search_view)).setSearchFocused(true);
        ((EditText) a.findViewById(R.id.search_bar_text)).setText("voice\n");
        // Typing "voice" marks Invoices, whose name contains it, in light blue, while Contracts
        // stays black.
        AppDriver.idle();
        assertEquals(a.getColor(R.color.metasonic_lightblue), text(a, "Invoices").getCurrentTextColor());
        assertEquals(black, text(a, "Contracts").getCurrentTextColor());

        // After a refresh and a new expand, Invoices is black again, so the mark does not survive
        // the reload.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        click(text(a, "Finance"));
        AppDriver.idle();
        assertEquals(black, text(a, "Invoices").getCurrentTextColor());
    }

    @Test
    public void aScannedCodeFillsTheTreeSearchBoxAndTheField() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        // The search bar's mic-or-ex icon starts the scan screen; scan() completes it, and the
        // scanned code becomes the search text.
        click(a.findViewById(R.id.menu_view).findViewById(R.id.search_bar_mic_or_ex));
        scan(a, "Contracts");
        assertEquals("Contracts", ((EditText) a.findViewById(R.id.search_bar_text)).getText().toString());

        openClass(a, "Correspondence");
        // A long click on a form field also starts the scan screen, and the code then fills that
        // field.
        field(a, "Title").performLongClick();
        scan(a, "Letter");
        assertEquals("Letter", field(a, "Title").getText().toString());
    }

    @Test
    public void theFormShowsTheFieldsByType() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Finance", "Invoices");
        RecyclerView list = a.findViewById(R.id.field_list);
        List<Integer> types = new ArrayList<>();
        // Collects the view type of every position in the form's field list, in order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) types.add(list.getAdapter().getItemViewType(i));
        // Title, Amount (number), Document date, Paid (checkbox), Status, Customer (word lists), City
        assertEquals(Arrays.asList(0, 0, 2, 1, 2, 2, 0), types);
        // The number field Amount gets a numeric keyboard.
        assertEquals(android.text.InputType.TYPE_CLASS_NUMBER, field(a, "Amount").getInputType());
    }

    @Test
    public void indexFieldsAreHiddenOnlyWhenTheProfileSaysSo() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Archive");
        // field() throws when no input has this hint, so this line checks that the index field is
        // on the form.
        field(a, "Document class");
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.field_list)).getAdapter().getItemCount());

        // With hide_index_fields set for profile 1, the rebuilt form loses one row: three before,
        // two after.
        AppDriver.prefs().edit()
                .putBoolean("hide_index_fields_1", true).commit();
        // Popping the back stack leaves the form, so openClass builds it again with the new
        // setting.
        a.getFragmentManager().popBackStack();
        AppDriver.idle();
        openClass(a, "Archive");
        RecyclerView list = a.findViewById(R.id.field_list);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void theWordListFillsItsFieldsAndTheSearchFindsThem() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Finance", "Invoices");
        // Tapping Customer starts the word list; picking a row fills Customer and also City from
        // the row's other column.
        field(a, "Customer").performClick();
        pick(a, "Blue Sky Inc");
        assertEquals("Blue Sky Inc", field(a, "Customer").getText().toString());
        assertEquals("Hamburg", field(a, "City").getText().toString());
        // The search then uses both values and lists only document 1002.
        assertEquals(Arrays.asList("1002"), search(a));
    }

    @Test
    public void aSearchByAFieldValueListsExactlyTheServersDocuments() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Finance", "Invoices");
        field(a, "Title").setText("4712");
        assertEquals(Arrays.asList("1002"), search(a));
    }

    @Test
    public void withoutAValueTheWholeClassIsListedPageByPage() throws Exception {
        // With at most two results per page, the first page lists two documents and "load more"
        // adds the third.
        AppDriver.prefs().edit()
                .putString("scanview_server_max_results_1", "2").commit();
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Finance", "Invoices");
        // The search starts with every field empty, so the whole class is listed.
        a.findViewById(R.id.show_document_icon).performClick();
        AppDriver.idle();
        DocumentsActivity documents = AppDriver.next(a, DocumentsActivity.class);
        AppDriver.idle();
        assertEquals(Arrays.asList("1001", "1002"), ids(documents));
        documents.findViewById(R.id.btn_load_more_docs).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("1001", "1002", "1003"), ids(documents));
    }

    @Test
    public void valuesStayWithTheirFieldsWhileTheListsScroll() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Finance", "Invoices");
        field(a, "Title").setText("Invoice");
        field(a, "Amount").setText("380");
        // Scrolling recycles the rows; City still empty shows that typed values do not move to
        // other fields.
        scrollDownAndUp(a.findViewById(R.id.field_list));
        assertEquals("", field(a, "City").getText().toString());
        assertEquals(Arrays.asList("1002"), search(a));

        // The second half repeats the check with the most-used list, whose values must reach the
        // search as well.
        a.getFragmentManager().popBackStack();
        AppDriver.idle();
        openClass(a, "Finance", "Invoices");
        RecyclerView mostUsed = a.findViewById(R.id.mostused_field_list);
        field(mostUsed, "Title").setText("Invoice");
        field(mostUsed, "Amount").setText("99");
        scrollDownAndUp(mostUsed);
        assertEquals(Arrays.asList("1003"), search(a));
    }

    @Test
    public void aTickedBoxAndTheKeyboardOfEachFieldStayWhileTheListScrolls() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Finance", "Invoices");
        RecyclerView list = a.findViewById(R.id.field_list);
        // rows scrolled out are rebound at once, as in a longer form
        list.setItemViewCacheSize(0);
        // Position 3 is the checkbox row, going by the type order checked in
        // theFormShowsTheFieldsByType.
        list.scrollToPosition(3);
        AppDriver.idle();
        ((CheckBox) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.cb_field_value)).setChecked(true);
        scrollDownAndUp(list);
        // The ticked box survives the rebinding and alone narrows the search to 1001.
        assertEquals(Arrays.asList("1001"), search(a));
        // Customer keeps its plain text input after rows of other types were rebound through the
        // same views.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(a, "Customer").getInputType());
    }

    @Test
    public void aCancelledCameraRequestLeavesTheFormAsItIs() throws Exception {
        // With the camera denied, the long click still starts an activity for result, which is
        // cancelled here with no data.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Correspondence");
        field(a, "Title").performLongClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        // No further screen is started after the cancel.
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void theMostUsedFieldsFollowUseAndTheirValuesAreSearched() throws Exception {
        // Sets profile 1's most-used count to 2 before the form is built.
        AppDriver.prefs().edit()
                .putString("scanview_mostused_1", "2").commit();
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Finance");
        a.getFragmentManager().popBackStack();
        AppDriver.idle();
        // The second opening of Finance, after one visit, still comes before any values are
        // entered.
        openClass(a, "Finance");
        field(a, "City").setText("Hamburg");
        field(a, "Customer").performClick();
        pick(a, "Blue Sky Inc");
        a.getFragmentManager().popBackStack();
        AppDriver.idle();
        openClass(a, "Finance");
        // After City and Customer got values in the previous visit, the most-used list shows those
        // two fields in this order.
        assertEquals(Arrays.asList("City", "Customer"), hints(a.findViewById(R.id.mostused_field_list)));

        field((RecyclerView) a.findViewById(R.id.mostused_field_list), "City").setText("Kiel");
        // Each search uses the values currently in the most-used fields: Kiel alone gives 1003,
        // and the word-list pick that follows gives 1002.
        assertEquals(Arrays.asList("1003"), search(a));

        field((RecyclerView) a.findViewById(R.id.mostused_field_list), "Customer").performClick();
        pick(a, "Blue Sky Inc");
        assertEquals(Arrays.asList("1002"), search(a));
    }

    @Test
    public void addingADocumentFromAClassHandsOnTheClassAndTheValues() throws Exception {
        DocClassesActivity a = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        openClass(a, "Correspondence");
        field(a, "Title").setText("Reply");
        a.findViewById(R.id.add_document_icon).performClick();
        // The add icon starts AddDocumentActivity directly, not for a result.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(AddDocumentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("20", ((Map<?, ?>) intent.getSerializableExtra("DOC_CLASS")).get("ID"));
        // SEARCH_VALUES maps field IDs to the typed values; the Title field's ID here is 101.
        assertEquals("{101=Reply}", intent.getSerializableExtra("SEARCH_VALUES").toString());
    }

    /** Expands the tree down to the last name and opens that class's search form. */
    private static void openClass(Activity a, String... path) throws Exception {
        // Every name but the last is clicked to expand its tree node; the last row's search_docs
        // view opens the form.
        for (int i = 0; i < path.length - 1; i++) {
            click(text(a, path[i]));
            AppDriver.idle();
        }
        ((View) text(a, path[path.length - 1]).getParent()).findViewById(R.id.search_docs).performClick();
        AppDriver.idle();
    }

    private static void scrollDownAndUp(RecyclerView list) throws Exception {
        // Sixteen steps: eight scrolls down by 90 pixels, then eight up by 90, ending where the
        // list started. Idling after each step lets the rows be rebound.
        for (int step = -8; step < 8; step++) {
            list.scrollBy(0, step < 0 ? 90 : -90);
            AppDriver.idle();
        }
    }

    private static List<String> search(DocClassesActivity a) throws Exception {
        // Idling first lets earlier edits and tasks finish before the search is started.
        AppDriver.idle();
        a.findViewById(R.id.show_document_icon).performClick();
        AppDriver.idle();
        // AppDriver.next asserts that the search started DocumentsActivity and builds it from that
        // intent.
        DocumentsActivity documents = AppDriver.next(a, DocumentsActivity.class);
        AppDriver.idle();
        return ids(documents);
    }

    private static List<String> ids(DocumentsActivity documents) {
        ListView list = documents.findViewById(android.R.id.list);
        List<String> ids = new ArrayList<>();
        // Reads the "ID" of each document map the list's adapter holds, in list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("ID").toString());
        return ids;
    }

    /** Types the code on the scan screen that {@code from} started and hands its result back. */
    private static void scan(Activity from, String code) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(ZxingOrientScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scan intent must carry a toolbar colour given as a "#" string.
        assertTrue(started.intent.getStringExtra("me.sudar.zxingorient.TOOLBAR_COLOR").startsWith("#"));
        Activity scanner = Robolectric.buildActivity(ZxingOrientScanActivity.class, started.intent).setup().get();
        // The scan screen is filled by setting every EditText in its top layout to the code and
        // clicking every Button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) ((EditText) layout.getChildAt(i)).setText(code);
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) layout.getChildAt(i).performClick();
        }
        // The scan screen's result code and intent go back to the caller as its activity result.
        shadowOf(from).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AppDriver.idle();
    }

    /** Chooses the row that starts with {@code value} on the word list that {@code from} started. */
    private static void pick(Activity from, String value) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(WordListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The word list is built from the intent the form started, so it reads the holder data the
        // form set up.
        WordListActivity words = Robolectric.buildActivity(WordListActivity.class, started.intent).setup().get();
        AppDriver.idle();
        // Climbs from the matching text to the view that is a direct child of the ListView,
        // because performItemClick needs that row and its position.
        View row = text(words, value);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // The word list's result is handed back to the form as the answer to its request.
        shadowOf(from).receiveResult(started.intent, shadowOf(words).getResultCode(), shadowOf(words).getResultIntent());
        AppDriver.idle();
    }

    private static EditText field(Activity a, String name) throws Exception {
        return field((RecyclerView) a.findViewById(R.id.field_list), name);
    }

    /** The input of the field with this name in one of the form's lists, scrolled into view. */
    private static EditText field(RecyclerView list, String name) throws Exception {
        // A RecyclerView only holds views for rows in view, so each position is scrolled to in
        // turn until an input with that hint is attached.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppDriver.idle();
            List<EditText> found = fields(list, name);
            if (!found.isEmpty()) return found.get(0);
        }
        throw new AssertionError("no field " + name);
    }

    private static List<EditText> fields(View view, String name) {
        List<EditText> found = new ArrayList<>();
        // A null name matches any EditText that has a hint; hints() uses this to collect every
        // input.
        if (view instanceof EditText && ((EditText) view).getHint() != null && (name == null || name.equals(((EditText) view).getHint().toString()))) {
            found.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(fields(((ViewGroup) view).getChildAt(i), name));
        }
        return found;
    }

    private static List<String> hints(RecyclerView list) {
        List<String> hints = new ArrayList<>();
        // Only attached children are visited, so the hints come from the rows currently shown, in
        // their screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (EditText input : fields(list.getChildAt(i), null)) hints.add(input.getHint().toString());
        }
        return hints;
    }

    private static TextView text(Activity a, String text) {
        List<TextView> found = new ArrayList<>();
        texts(a.getWindow().getDecorView(), text, found);
        // The first match in depth-first order of the window's view tree is returned.
        if (found.isEmpty()) throw new AssertionError("nothing shows " + text);
        return found.get(0);
    }

    private static void texts(View view, String text, List<TextView> found) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** The resource of the class icon in the tree row of this class. */
    private static int icon(Activity a, String name) {
        View icon = ((View) text(a, name).getParent()).findViewById(R.id.search_docs);
        // Robolectric's shadow reports the resource ID the drawable was created from.
        return shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
