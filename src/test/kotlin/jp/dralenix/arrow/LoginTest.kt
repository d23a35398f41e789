package jp.dralenix.arrow

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import jp.dralenix.arrow.settings.Config
import jp.dralenix.arrow.stub.PunchServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

class LoginTest : ServerTestBase() {
    @Test
    fun loginOpensMainAndRemembersPerTheBox() {
        val login = submitLogin(remember = true)
        next(login, MainActivity::class.java)
        assertEquals(1, server.tokens.size)
        // The token Config keeps is the single one the server issued.
        assertEquals(server.tokens.keys.single(), Config.token)
        assertEquals(listOf("C001", "B01", "terminal@c001.example"), listOf(Config.companyCode, Config.branchCode, Config.mailAddress))
        waitUntil("regist on the socket") { "regist 1" in server.events }

        // A fresh LoginActivity refills company and mail and rechecks the box from what the
        // remembered login stored.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("C001", again.text(R.id.editText_company_ID))
        assertEquals("terminal@c001.example", again.text(R.id.editText_mail))
        assertTrue(again.findViewById<CheckBox>(R.id.checkbox_message).isChecked)

        // A login with the box unchecked clears the stored company, branch and mail.
        submitLogin(remember = false)
        assertNull(Config.companyCode)
        assertNull(Config.branchCode)
        assertNull(Config.mailAddress)
    }

    @Test
    fun refusalsShowTheirMessage() {
        // The three refusals map to login codes 2, 1 and 10: wrong password, unknown company and
        // empty mail. Each is shown in red, and no activity is started.
        mapOf(
            submitLogin(pass = "wrong") to R.string.api_error_login_code_2,
            submitLogin(company = "C999") to R.string.api_error_login_code_1,
            submitLogin(mail = "") to R.string.api_error_login_code_10
        ).forEach { (login, message) ->
            assertEquals(login.getString(message), login.text(R.id.text_message))
            assertEquals(login.getColor(R.color.red), login.findViewById<TextView>(R.id.text_message).currentTextColor)
            assertNull(shadowOf(login).nextStartedActivity)
        }
    }

    @Test
    fun unreachableServerShowsTheExceptionAndReenablesTheForm() {
        // With nothing listening on the port, the exception message shows and the form is enabled
        // again for another try.
        server.stop()
        val login = submitLogin()
        assertEquals(login.getString(R.string.api_error_login_exception), login.text(R.id.text_message))
        assertTrue(login.findViewById<TextView>(R.id.editText_pass).isEnabled)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun emptyReplyIsAnUnknownCode() {
        server.stop()
        // A bare HTTP server is bound on the same port the app calls. It answers every path with
        // 200 and no body (length -1), so the login reply is empty.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", server.httpPort), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        try {
            val login = submitLogin()
            assertEquals(login.getString(R.string.api_error_login_other), login.text(R.id.text_message))
        } finally {
            empty.stop(0)
        }
    }

    @Test
    fun booleanBreakTypeStartsTheSession() {
        server.stop()
        // The seed is copied to a temp file with break_type 1 turned into true. Config.type still
        // ends as 1, so a boolean true is read like 1.
        server = PunchServer(File.createTempFile("seed", ".json").apply {
            deleteOnExit()
            writeText(File("stubs/punch-seed.json").readText().replace("\"break_type\": 1", "\"break_type\": true"))
        }).start()
        loginToMain()
        assertEquals(server.tokens.keys.single(), Config.token)
        assertEquals(1, Config.type)
        waitUntil("regist on the socket") { "regist 1" in server.events }
    }

    @Test
    fun liveStoredTokenResumesTheSessionWithItsSocket() {
        // The server accepts this token and Config holds it as if from an earlier session.
        // Starting LoginActivity then opens MainActivity without submitting a login. It also opens
        // a new socket, seen as a different object in ServerAPI's socket field.
        val token = "stored-token"
        server.tokens[token] = 1
        Config.token = token
        Config.company_id = 1
        Config.type = 1
        val before = socketField.get(null)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil("MainActivity") { shadowOf(login).peekNextStartedActivity() != null }
        next(login, MainActivity::class.java)
        assertTrue(login.findViewById<View>(R.id.button_start).isEnabled)
        assertNotSame(before, socketField.get(null))
        waitUntil("regist on the socket") { "regist 1" in server.events }
    }
}
