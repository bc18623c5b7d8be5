/*
 * Tests the profile tasks against a backend started per test. They cover profile update with an
 * optional photo, the photo state check, the sex-change allowance, certification status, reporting
 * a member, listing own reports and the paged people list. setUp logs in as "me" and keeps that
 * server row in me. Tests edit me directly to set up a state and read it back to verify what a
 * task wrote. Other members are added to server.users by member. Tasks run through the shared run
 * helper, which blocks until the callback supplies the finished task.
 */
package app.profile;

import static app.theme.ThemeTasksTest.run;
import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.chat.FriendManager;
import app.report.model.ReportList;
import backend.BackendServer;
import callback.TaskCallback;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;
import loader.PeopleLoadTask;
import profilemodel.ProfileData;
import reporttask.ReportListTask;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileTasksTest {

    private BackendServer server;
    private Activity activity;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        me = Backend.login(activity, server, "device-1", "me");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the request parameters from alternating name and value arguments, so fields must have
     * an even length; an odd count throws on fields[i + 1]. photo may be null for an update
     * without a new image.
     */
    private ProfileUpdateTask update(ProfileData photo, String... fields) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        return run(cb -> new ProfileUpdateTask(activity, params, photo, cb));
    }

    /**
     * Registers a member row in server.users and returns it. The nickname is "n" plus the id, and
     * photoYN also sets photoConfirmYN, so a photo is either confirmed or absent.
     */
    private JSONObject member(String id, String sex, double lat, String photoYN) throws Exception {
        JSONObject row = new JSONObject().put("id", id).put("nickname", "n" + id).put("sex", sex).put("birthYear", 1990)
                .put("latitude", lat).put("longitude", 127.0).put("photoYN", photoYN).put("photoConfirmYN", photoYN);
        server.users.put(id, row);
        return row;
    }

    @Test
    public void joinFillsTheProfileWithPhotoThenEditChangesIt() throws Exception {
        // Blanks nickname, sex and birth year, so the update below acts as a first join.
        me.put("nickname", "").put("sex", "").put("birthYear", 0);
        member("u900", "M", 37.5, "N");
        // The join is refused because "nu900" is already the nickname of u900.
        assertFalse(update(null, "nickname", "nu900", "sex", "F", "birthYear", "1995", "intro", "hi").isUpdated());

        File file = new File(activity.getCacheDir(), "face");
        Files.write(file.toPath(), new byte[]{9, 9});
        ProfileData photo = new ProfileData();
        photo.hasPhoto = true;
        // The photo is passed as a file URI string together with its file name; hasPhoto must be
        // set for it to be sent.
        photo.photoUri = file.toURI().toString();
        photo.fileName = "face";
        // The space in the nickname and the ampersand in the intro check that values arrive
        // unchanged after request encoding. userMobile is stored in the server row's mobile field.
        assertTrue(update(photo, "nickname", "하늘 별", "sex", "F", "birthYear", "1995", "intro", "안녕 & 반가워", "userMobile", "01012345678").isUpdated());
        UserAccount account = UserAccount.getInstance();
        assertEquals("하늘 별", ((User) account).nickname);
        assertEquals("안녕 & 반가워", account.intro);
        assertEquals(1995, account.birthYear);
        assertEquals("Y", account.photoYN);
        assertEquals("01012345678", me.getString("mobile"));
        // The uploaded photo is stored under the member's id, not under its file name.
        assertArrayEquals(new byte[]{9, 9}, server.uploads.get(me.getString("id")));

        int age = 30;
        // A birthYear of 30 is read as an age, so the stored year is the current year minus 30
        // plus 1. isDeletePhoto removes the upload and sets photoYN back to N.
        assertTrue(update(null, "nickname", "하늘", "sex", "F", "birthYear", String.valueOf(age), "intro", "bye", "isDeletePhoto", "true").isUpdated());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - age + 1, me.getInt("birthYear"));
        assertEquals("N", account.photoYN);
        assertNull(server.uploads.get(me.getString("id")));
    }

    @Test
    public void photoCheckGivesTheMembersPhotoState() throws Exception {
        me.put("photoYN", "Y").put("photoConfirmYN", "N").put("photoDate", "2024-01-02 03:04:05");
        PhotoCheckTask check = run(cb -> new PhotoCheckTask(activity, me.optString("id"), cb));
        assertTrue(check.isPhotoChecked());
        assertEquals("Y", check.getPhotoYN());
        assertEquals("N", check.getPhotoConfirmYN());
        assertEquals("2024-01-02 03:04:05", check.getPhotoDate());
        // An id with no server row fails the check instead of returning empty values.
        assertFalse(run((TaskCallback<PhotoCheckTask> cb) -> new PhotoCheckTask(activity, "nobody", cb)).isPhotoChecked());
    }

    @Test
    public void sexMayChangeOnceAndNotWhenCertified() throws Exception {
        assertTrue(run((TaskCallback<SexChangeCountTask> cb) -> new SexChangeCountTask(activity, cb)).isSexChangeChecked());
        // This update counts as the one allowed change. Afterwards the check fails, and a further
        // change to F is refused, leaving the sex at M.
        assertTrue(update(null, "nickname", "me", "sex", "M", "birthYear", "1995", "intro", "").isUpdated());
        assertFalse(run((TaskCallback<SexChangeCountTask> cb) -> new SexChangeCountTask(activity, cb)).isSexChangeChecked());
        assertFalse(update(null, "nickname", "me", "sex", "F", "birthYear", "1995", "intro", "").isUpdated());
        assertEquals("M", me.getString("sex"));

        // Resetting the counter is not enough when certYN is Y: a certified member still fails the
        // check.
        me.put("sexChangeCnt", 0).put("certYN", "Y");
        assertFalse(run((TaskCallback<SexChangeCountTask> cb) -> new SexChangeCountTask(activity, cb)).isSexChangeChecked());
    }

    @Test
    public void certificationStatusFollowsTheMember() throws Exception {
        CertificationTask task = run(cb -> new CertificationTask(activity, cb));
        // isCertified reports that the lookup succeeded, not the status itself; it is true while
        // getCertYN is "N".
        assertTrue(task.isCertified());
        assertEquals("N", task.getCertYN());
        me.put("certYN", "Y");
        assertEquals("Y", run((TaskCallback<CertificationTask> cb) -> new CertificationTask(activity, cb)).getCertYN());
    }

    @Test
    public void reportingAMemberIsFiledAndAnUnknownOneRefused() throws Exception {
        member("u900", "M", 37.5, "N");
        // The report is stored with type profile, the target id and the message exactly as given.
        run((TaskCallback<ReportTask> cb) -> new ReportTask(activity, "u900", "광고", "#u900\nnu900 35세\n소개", cb));
        JSONObject report = server.table("reports").get(0);
        assertEquals("profile", report.getString("type"));
        assertEquals("u900", report.getString("targetid"));
        assertEquals("#u900\nnu900 35세\n소개", report.getString("message"));

        // A target with no server row files nothing and shows a toast instead.
        run((TaskCallback<ReportTask> cb) -> new ReportTask(activity, "gone", "광고", "x", cb));
        assertEquals(1, server.table("reports").size());
        assertEquals("신고 대상이 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportListShowsOnlyMyReportsWithTheirTarget() throws Exception {
        member("u900", "M", 37.5, "N");
        // A report filed by u900 against me is seeded directly; it must not appear in my own list.
        server.table("reports").add(new JSONObject().put("userid", "u900").put("targetid", me.getString("id")).put("type", "talk"));
        run((TaskCallback<ReportTask> cb) -> new ReportTask(activity, "u900", "광고", "msg", cb));

        ReportList reports = new ReportList();
        assertTrue(run((TaskCallback<ReportListTask> cb) -> new ReportListTask(activity, reports, cb)).isSuccess());
        assertEquals(1, reports.size());
        assertEquals("nu900", reports.get(0).nickname);
        assertEquals("M", reports.get(0).gender);
        assertEquals("profile", reports.get(0).type);
        assertEquals("광고", reports.get(0).content);
        assertFalse(reports.get(0).date.isEmpty());
    }

    @Test
    public void peopleListByCategoryNearestFirstWithMore() throws Exception {
        server.settings.put("peopleListCnt", 2);
        member("u901", "F", 37.9, "Y");
        member("u902", "F", 37.6, "N");
        member("u903", "F", 38.5, "Y");
        member("u904", "M", 37.5, "Y");
        // Clears the FriendManager singleton so block state from earlier tests does not carry
        // over, then blocks u902 on this device.
        FriendManager.instance = null;
        FriendManager.getInstance(activity).setStatus("u902", "block");

        List<User> people = new ArrayList<>();
        PeopleLoadTask page = run(cb -> new PeopleLoadTask(activity, people, "nearF", 0, 37.5, 127.0, cb));
        assertTrue(page.isSuccess());
        // From 37.5 the nearest female members are u902 (37.6) and u901 (37.9). The result count
        // is 2 because it counts the rows the server returned, before the blocked u902 is dropped
        // from people.
        assertEquals(2, page.getResultCount());
        assertEquals(Arrays.asList("u901"), ids(people)); // u902 is blocked, me is left out
        // Offset 2 continues after those two rows and appends to the same list, adding u903 at
        // 38.5.
        page = run(cb -> new PeopleLoadTask(activity, people, "nearF", 2, 37.5, 127.0, cb));
        assertEquals(1, page.getResultCount());
        assertEquals(Arrays.asList("u901", "u903"), ids(people));

        // photoF keeps only the female members with a photo and orders them differently from
        // nearF, u903 before u901. Offset 0 replaces the list rather than appending.
        run((TaskCallback<PeopleLoadTask> cb) -> new PeopleLoadTask(activity, people, "photoF", 0, 37.5, 127.0, cb));
        assertEquals(Arrays.asList("u903", "u901"), ids(people));
        run((TaskCallback<PeopleLoadTask> cb) -> new PeopleLoadTask(activity, people, "recentM", 0, 37.5, 127.0, cb));
        // recentM returns only the male member, u904.
        assertEquals(Arrays.asList("u904"), ids(people));
    }

    /**
     * Collects member ids in list order so whole lists can be compared.
     */
    private static List<String> ids(List<User> people) {
        List<String> ids = new ArrayList<>();
        for (User user : people) ids.add(user.id);
        return ids;
    }
}
