package jp.evnolia.nfc

import android.content.ContextWrapper
import android.os.Looper
import jp.dralenix.arrow.stub.FelicaTag
import jp.dralenix.arrow.stub.TypeATag
import jp.dralenix.arrow.stub.TypeBTag
import jp.dralenix.arrow.stub.UsbReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A context that is the library's listener, as an Activity of the app would be. */
class ListeningContext : ContextWrapper(RuntimeEnvironment.getApplication()), USBFelicaListener {
    /**
     * Callbacks are appended in the order they arrive, e.g. ["removed", "inserted"] after an
     * unplug and replug.
     */
    val heard = mutableListOf<String>()
    override fun inserted() { heard += "inserted" }
    override fun removed() { heard += "removed" }
    override fun allowedPermission() { heard += "allowed" }
    override fun deniedPermission() { heard += "denied" }
}

/**
 * Two characters make one byte, so "0003" gives [0x00, 0x03]. An odd last character is dropped.
 */
fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

/**
 * Runs the main looper until it is empty. CardPunchTest imports this to deliver a plug that
 * happened after its screen opened.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The library on a reader of the NFC100 family (054C:06C3) with a FeliCa, Type A or Type B card. */
@RunWith(RobolectricTestRunner::class)
open class Nfc100ReaderTest {
    // Overridden by Rcs956ReaderTest. These are read only inside tests, after construction, so the
    // overrides are in effect.
    open val productId = 0x06C3
    open val deviceType = 1
    /** What polling gives when no card answers. */
    open val noCard = 13
    // JUnit makes a new instance for each test, so every test gets a fresh listener, library
    // object and card.
    val context = ListeningContext()
    val felica = USBFelica()
    // open puts this same tag in the field, so cardCommands can read back from it what the library
    // wrote.
    val card: FelicaTag = FelicaTag.withIdm("0102030405060708")

    @Before
    fun forgetReaders() = UsbReader.reset()

    // The reader is plugged with permission already granted. With a reader present, onCreate is
    // expected to return true.
    fun open(): UsbReader = UsbReader.plug(0x054C, productId, true).also {
        it.card = card
        assertTrue(felica.onCreate(context))
    }

    @Test
    fun opensAndClosesWithPermission() {
        val reader = open()
        assertTrue(felica.opened())
        assertEquals(deviceType, felica.getDeviceType())
        assertTrue(felica.getVersion().startsWith("2.0.0 - Rev"))
        assertEquals(1, reader.connections)
        felica.onDestroy(context)
        assertFalse(felica.opened())
        assertEquals(0, reader.connections)
    }

    @Test
    fun asksPermissionAndOpensWhenAllowed() {
        // Without permission, onCreate still returns true but leaves the reader closed. The
        // library opens it only after idle delivers the allowed callback.
        UsbReader.plug(0x054C, productId, false)
        assertTrue(felica.onCreate(context))
        assertFalse(felica.opened())
        idle()
        assertEquals(listOf("allowed"), context.heard)
        assertTrue(felica.opened())
    }

    @Test
    fun deniedPermissionLeavesItClosed() {
        UsbReader.userAllows = false
        UsbReader.plug(0x054C, productId, false)
        felica.onCreate(context)
        idle()
        assertEquals(listOf("denied"), context.heard)
        assertFalse(felica.opened())
    }

    @Test
    fun unplugClosesAndPlugReopens() {
        val reader = open()
        reader.unplug()
        idle()
        assertEquals(listOf("removed"), context.heard)
        assertFalse(felica.opened())
        assertEquals(0, reader.connections)
        // The same reader is attached again with permission. The listener hears "inserted" after
        // "removed", and polling works straight away.
        reader.attach(true)
        idle()
        assertEquals(listOf("removed", "inserted"), context.heard)
        assertTrue(felica.opened())
        assertEquals(0, felica.polling(0xFFFF))
    }

    @Test
    fun readerPluggedInAfterCreateIsOpened() {
        // With no reader plugged, onCreate returns false. A reader plugged later is opened on its
        // own once the main looper runs.
        assertFalse(felica.onCreate(context))
        UsbReader.plug(0x054C, productId, true).card = card
        idle()
        assertEquals(listOf("inserted"), context.heard)
        assertTrue(felica.opened())
        assertEquals(0, felica.polling(0xFFFF))
        assertArrayEquals(card.idm, felica.getIdm())
    }

    @Test
    fun readerThatFailsToStartIsOpenedWhenPluggedInAgain() {
        val faulty = UsbReader.plug(0x054C, productId, true)
        // A broken reader fails to start, so onCreate leaves the library closed. Unplugging it and
        // plugging a working one gives "removed" and then "inserted", and the new one opens.
        faulty.broken = true
        felica.onCreate(context)
        assertFalse(felica.opened())
        faulty.unplug()
        UsbReader.plug(0x054C, productId, true).card = card
        idle()
        assertEquals(listOf("removed", "inserted"), context.heard)
        assertTrue(felica.opened())
        assertEquals(0, felica.polling(0xFFFF))
    }

    @Test
    fun pollingReadsTheCardInTheField() {
        val reader = open()
        // Polling with 0xFFFF finds the tag and fills IDM, PMm and the system code 0003 from it.
        assertEquals(0, felica.polling(0xFFFF))
        assertArrayEquals(card.idm, felica.getIdm())
        assertArrayEquals(card.pmm, felica.getPmm())
        assertArrayEquals(hex("0003"), felica.getSyscode())
        assertEquals(0, felica.rfOff())

        // Swapping the tag in the field changes what the next poll reads. Polling with 0x0003
        // matches the tag's system code, while 0x1234 and an empty field both give noCard.
        reader.card = FelicaTag.withIdm("1122334455667788")
        assertEquals(0, felica.polling(0x0003))
        assertEquals("1122334455667788", Util.toHexString(felica.getIdm()))
        assertEquals(noCard, felica.polling(0x1234))
        reader.card = null
        assertEquals(noCard, felica.polling(0xFFFF))
    }

    @Test
    fun cardCommands() {
        open()
        assertEquals(0, felica.polling(0xFFFF))

        val versions = ShortArray(2)
        // versions gets one entry per service code passed in: 1 for 0x0009 and -1 for 0x1234.
        assertEquals(0, felica.request_service(2, shortArrayOf(0x0009, 0x1234), versions, 1000))
        assertArrayEquals(shortArrayOf(1, -1), versions)

        // mode is set to 9 first, so the check shows that the call overwrote it with 0.
        val mode = ByteArray(1) { 9 }
        assertEquals(0, felica.request_response(mode, 1000))
        assertEquals(0, mode[0].toInt())

        val count = ByteArray(1)
        val codes = ByteArray(8)
        assertEquals(0, felica.request_system_code(4, count, codes, 1000))
        assertEquals(1, count[0].toInt())
        assertArrayEquals(hex("0003"), codes.copyOf(2))

        // The 32 bytes fill two 16-byte blocks. Block 2 of service 0x0009 on the tag then holds
        // bytes 16 to 31, and reading the same two blocks returns all 32 bytes.
        val data = ByteArray(32) { it.toByte() }
        val flag1 = ByteArray(1)
        val flag2 = ByteArray(1)
        val blocks = hex("80018002")
        assertEquals(0, felica.write_without_encryption(1, shortArrayOf(0x0009), 2, blocks, flag1, flag2, data, 1000))
        assertArrayEquals(data.copyOfRange(16, 32), card.block(0x0009, 2))
        val read = ByteArray(32)
        assertEquals(0, felica.read_without_encryption(1, shortArrayOf(0x0009), 2, blocks, flag1, flag2, read, 1000))
        assertArrayEquals(data, read)
        assertEquals(29, felica.write_without_encryption(1, shortArrayOf(0x000B), 1, hex("8000"), flag1, flag2, data, 1000))
        assertEquals(0xA5, flag2[0].toInt() and 0xff)

        val response = ByteArray(64)
        val length = IntArray(1)
        // The 64-byte buffer is larger than the reply. length[0] gives how many of its bytes
        // belong to the reply, and the expected reply carries the tag's IDM after its first byte.
        assertEquals(0, felica.communicateThru(hex("0C") + card.idm, 9, response, length, 1000))
        assertEquals("0d" + "0102030405060708" + "010003", Util.toHexString(response.copyOf(length[0])))
    }

    @Test
    fun typeAPollingAndCommand() {
        val reader = open()
        // A tag with a seven-byte UID. The ATQA given as "4400" reads back as "0044", with its
        // bytes swapped.
        val sevenByte = TypeATag("04112233445566", "4400", 0x00)
        reader.card = sevenByte
        assertEquals(0, felica.typea_polling(ByteArray(10), 1000))
        assertArrayEquals(hex("0044"), felica.getAtqa())
        assertEquals(0, felica.getSak().toInt())
        assertEquals(7, felica.getUid_len())
        // getUid's buffer is longer than the UID, so only its first getUid_len bytes are compared.
        assertArrayEquals(sevenByte.uid, felica.getUid().copyOf(7))
        val response = ByteArray(16)
        val length = IntArray(1)
        // The command returns 16 bytes, which match the first 16 bytes of the tag's memory.
        assertEquals(0, felica.typea_command(hex("FF3000"), 1, 2, response, length, 1000))
        assertEquals(16, length[0])
        assertArrayEquals(sevenByte.memory.copyOf(16), response)

        // A four-byte UID tag with SAK 8 in the same field, which the next poll picks up.
        reader.card = TypeATag("A1B2C3D4", "0400", 0x08)
        assertEquals(0, felica.typea_polling(ByteArray(10), 1000))
        assertArrayEquals(hex("0004"), felica.getAtqa())
        assertEquals(8, felica.getSak().toInt())
        assertEquals(4, felica.getUid_len())
        assertArrayEquals(hex("A1B2C3D4"), felica.getUid().copyOf(4))
    }

    private val typeB = TypeBTag("11223344", "00000000", "008171", "A0000000031010")

    @Test
    fun typeBPollingAndCommand() {
        open().card = typeB
        // Polling twice with fresh result objects gives the same answer both times, so a second
        // poll still finds the tag.
        repeat(2) {
            val found = Card()
            val attrib = Card_attrib_t()
            assertEquals(0, felica.typeb_polling(0, found, attrib))
            assertArrayEquals(typeB.pupi, found.pupi)
            assertArrayEquals(typeB.applicationData, found.application_data)
            assertArrayEquals(typeB.protocolInfo, found.protocol_info)
            assertEquals(1, attrib.len)
        }
        val select = hex("00A4040007A0000000031010")
        val response = ByteArray(32)
        val length = IntArray(1)
        // The whole select command is sent from offset 0. Only the first length[0] bytes of the
        // response are the reply.
        assertEquals(0, felica.typeb_command(select, 0, select.size, response, length, 1000))
        assertEquals("9000", Util.toHexString(response.copyOf(length[0])))
    }

    @Test
    fun wrapperTypeBPollingKeepsItsOwnAttributes() {
        open().card = typeB
        // The wrapper's typeb_polling puts the very attrib object it was given onto
        // found.card_attrib_t, rather than a copy.
        val wrapper = com.melribex.lib.felica.USBFelica()
        assertTrue(wrapper.onCreate(context))
        val found = com.melribex.lib.felica.Card()
        val attrib = com.melribex.lib.felica.Card_attrib_t()
        assertEquals(0, wrapper.typeb_polling(0, found, attrib))
        assertSame(attrib, found.card_attrib_t)
        assertArrayEquals(typeB.pupi, found.pupi)
    }
}

/** The same jobs on a reader of the other family (054C:02E1). */
class Rcs956ReaderTest : Nfc100ReaderTest() {
    /**
     * Same tests on product id 0x02E1, where the library reports device type 2 and polling with no
     * tag gives 15.
     */
    override val productId = 0x02E1
    override val deviceType = 2
    override val noCard = 15
}
