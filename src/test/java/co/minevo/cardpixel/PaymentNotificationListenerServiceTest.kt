/*
 * Feeds built StatusBarNotifications straight into
 * PaymentNotificationListenerService.onNotificationPosted and reads what reached the pending
 * queue. The tests cover which packages count, the amount requirement, SMS sender matching, the
 * choice and trimming of the body, and the capture switch. Sources are set through
 * CardPixelJsBridge.setPushSources. WebhookConfigStore's in-memory cache of parsed sources is
 * cleared by reflection before each test, so each test starts from the stored values. Storing runs
 * on a background thread, so every test ends by awaiting the expected caught count; a skipped
 * alert shows up only as a title missing from the list.
 */
package co.minevo.cardpixel

import android.app.Notification
import android.app.Person
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PaymentNotificationListenerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built through Robolectric's service lifecycle, so onCreate has run before any notification
     * arrives.
     */
    private val service = Robolectric.buildService(PaymentNotificationListenerService::class.java).create().get()

    @Before
    fun forgetCachedSources() {
        // The store keeps the parsed sources in memory for the whole sandbox; dropping them makes
        // the next read parse what was saved.
        ReflectionHelpers.setStaticField(WebhookConfigStore::class.java, "cachedSources", null)
    }

    /**
     * Posts one notification from pkg with the given extras. Null extras are put as null values,
     * so the service sees them as missing. The default postTime is a fixed epoch-milliseconds
     * value that the stored timestamp is checked against.
     */
    private fun post(
        pkg: String,
        title: String? = null,
        text: String? = null,
        bigText: String? = null,
        subText: String? = null,
        flags: Int = 0,
        people: ArrayList<Person>? = null,
        postTime: Long = 1_765_000_000_000L,
    ) {
        val notification = Notification().apply {
            this.flags = flags
            extras.putCharSequence(Notification.EXTRA_TITLE, title)
            extras.putCharSequence(Notification.EXTRA_TEXT, text)
            extras.putCharSequence(Notification.EXTRA_BIG_TEXT, bigText)
            extras.putCharSequence(Notification.EXTRA_SUB_TEXT, subText)
            extras.putParcelableArrayList(Notification.EXTRA_PEOPLE_LIST, people)
        }
        service.onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 10_001, 0, notification, Process.myUserHandle(), null, postTime),
        )
    }

    private fun JSONArray.titles() = (0 until length()).map { getJSONObject(it).getString("title") }

    @Test
    fun storesAListedCardAppsAlertWithItsLabelBodyAndPostTime() {
        // Installing a package with a label lets the service store that label as app; without it,
        // as in the next test, the package name is stored instead.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.wooricard.smartapp"
            applicationInfo = ApplicationInfo().apply { packageName = "com.wooricard.smartapp"; nonLocalizedLabel = "우리카드" }
        })
        // When both are present, big text wins over text.
        post("com.wooricard.smartapp", title = "우리카드 승인", text = "1,000원", bigText = "14,500원 일시불 쿠팡")
        val stored = awaitCaught(1).getJSONObject(0)
        assertEquals("우리카드", stored.getString("app"))
        assertEquals("com.wooricard.smartapp", stored.getString("packageName"))
        assertEquals("우리카드 승인", stored.getString("title"))
        assertEquals("14,500원 일시불 쿠팡", stored.getString("text"))
        assertEquals(1_765_000_000_000L, stored.getLong("timestamp"))
    }

    @Test
    fun bodyFallsBackToTextThenSubTextAndIsCut() {
        post("viva.republica.toss", title = "송금", text = "3 원 받음", subText = "sub")
        // With no text, the sub text is used, and a postTime of 0 is replaced by a positive
        // timestamp.
        post("viva.republica.toss", title = "결제", subText = "9,900원", postTime = 0)
        // A 1,203-character body is cut to 1,000 characters.
        post("viva.republica.toss", title = "긴 알림", bigText = "1원 " + "가".repeat(1200))
        val queue = awaitCaught(3)
        assertEquals("3 원 받음", queue.getJSONObject(0).getString("text"))
        assertEquals("viva.republica.toss", queue.getJSONObject(0).getString("app"))
        assertEquals("9,900원", queue.getJSONObject(1).getString("text"))
        assertTrue(queue.getJSONObject(1).getLong("timestamp") > 0)
        assertEquals(1000, queue.getJSONObject(2).getString("text").length)
    }

    @Test
    fun skipsOwnOngoingSummaryUnlistedEmptyAndAmountlessAlerts() {
        // Skipped, in order: the app's own package, an ongoing event, a group summary, an unlisted
        // package, a blank alert and an alert with no amount. Only the last alert, which has an
        // amount, is stored.
        post(app.packageName, title = "카드픽셀", text = "14,500원")
        post("com.kakaopay.app", title = "결제 중", text = "14,500원", flags = Notification.FLAG_ONGOING_EVENT)
        post("com.kakaopay.app", title = "결제 2건", text = "14,500원", flags = Notification.FLAG_GROUP_SUMMARY)
        post("com.example.game", title = "아이템", text = "14,500원")
        post("com.kakaopay.app", title = "  ", text = " ")
        post("com.kakaopay.app", title = "결제 완료", text = "쿠팡")
        post("com.kakaopay.app", title = "결제 완료", text = "쿠팡 14,500원")
        assertEquals(listOf("결제 완료"), awaitCaught(1).titles())
    }

    @Test
    fun smsCountsOnlyForARegisteredSenderAndWithAnAmount() {
        // Senders are given in several formats, and the SMS app's package is listed apart from the
        // payment packages.
        assertTrue(launchApp().get().bridge().setPushSources(
            """{"packages":["viva.republica.toss"],"smsPackages":["com.android.mms"],"smsSenders":["+82 10-1234-5678","+82 1588-1234","12"]}""",
        ))
        val sender = arrayListOf(Person.Builder().setName("은행").setUri("tel:+82 10 1234 5678").build())
        // A local number matches the registered international form after normalisation.
        post("com.android.mms", title = "010-1234-5678", text = "[Web발신] 승인 14,500원")
        post("com.android.mms", title = "1588-1234", text = "결제 3,000원")
        // When the title is a display name, the person's tel: URI identifies the sender.
        post("com.android.mms", title = "은행", text = "출금 5,000원", people = sender)
        // An unregistered number is skipped even though it has an amount.
        post("com.android.mms", title = "010-9999-9999", text = "출금 5,000원")
        // A registered sender whose text has digits but no amount is skipped.
        post("com.android.mms", title = "010-1234-5678", text = "인증번호 123456")
        // The short sender 12 is not matched, so this alert is skipped even with an amount.
        post("com.android.mms", title = "12", text = "1원")
        post("com.android.mms", title = "마지막", text = "5,000원", people = sender)
        assertEquals(listOf("010-1234-5678", "1588-1234", "은행", "마지막"), awaitCaught(4).titles())
    }

    @Test
    fun amountIsNeededWhenTheListIsMissingOrNamesThePackage() {
        val bridge = launchApp().get().bridge()
        // b.card is listed in amountRequiredPackages, so its alert without an amount is skipped
        // while a.pay's is stored.
        assertTrue(bridge.setPushSources("""{"packages":["a.pay","b.card"],"amountRequiredPackages":["b.card"]}"""))
        post("b.card", title = "b 승인")
        post("a.pay", title = "a 승인")
        // An empty list means no package needs an amount.
        assertTrue(bridge.setPushSources("""{"packages":["a.pay"],"amountRequiredPackages":[]}"""))
        post("a.pay", title = "a 승인 2")
        // With the key absent, every package needs an amount again, so only the alert whose title
        // holds one is stored.
        assertTrue(bridge.setPushSources("""{"packages":["a.pay"]}"""))
        post("a.pay", title = "a 승인 3")
        post("a.pay", title = "a 승인 1,000원")
        assertEquals(listOf("a 승인", "a 승인 2", "a 승인 1,000원"), awaitCaught(3).titles())
    }

    @Test
    fun pushSwitchStopsAndRestartsCapture() {
        val bridge = launchApp().get().bridge()
        // Alerts posted while capture is off are dropped, not kept for later.
        bridge.setPushEnabled(false)
        post("com.kakaopay.app", title = "꺼짐", text = "1,000원")
        bridge.setPushEnabled(true)
        post("com.kakaopay.app", title = "켜짐", text = "1,000원")
        assertEquals(listOf("켜짐"), awaitCaught(1).titles())
    }

    @Test
    fun pushSourcesRejectBadInputAndNormaliseSenders() {
        val bridge = launchApp().get().bridge()
        val defaults = WebhookConfigStore.getPushSources(app)
        assertEquals(PaymentNotificationListenerService.DEFAULT_PACKAGES, defaults.packages)
        assertEquals(PaymentNotificationListenerService.DEFAULT_SMS_PACKAGES, defaults.smsPackages)
        assertTrue(defaults.smsSenders.isEmpty())
        assertNull(defaults.amountRequired)

        // Blank text, malformed JSON, a non-object, missing packages and a packages list holding
        // only a blank entry are all rejected, and the stored defaults stay.
        for (bad in listOf("", "  ", "{packages:", "[]", """{"smsPackages":["x"]}""", """{"packages":[" "]}""")) {
            assertFalse(bad, bridge.setPushSources(bad))
        }
        forgetCachedSources()
        assertEquals(PaymentNotificationListenerService.DEFAULT_PACKAGES, WebhookConfigStore.getPushSources(app).packages)

        // Senders lose +82, spaces and dashes and gain a leading 0; a result as short as 02 is
        // dropped.
        assertTrue(bridge.setPushSources("""{"packages":["x"],"smsSenders":["+82 10-1234-5678","+82 1588-1234","02","+82 2-123-4567"]}"""))
        forgetCachedSources()
        val saved = WebhookConfigStore.getPushSources(app)
        assertEquals(setOf("x"), saved.packages)
        assertEquals(setOf("01012345678", "15881234", "021234567"), saved.smsSenders)
        assertNull(saved.amountRequired)
    }
}
