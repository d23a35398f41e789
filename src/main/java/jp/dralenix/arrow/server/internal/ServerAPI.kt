/*
 * Wraps a time-clock server behind Single-returning calls: each RPC call builds a payload map,
 * execRpc adds the session token and POSTs it as JSON via OkHttp, and the loosely typed reply map
 * is turned into enums and data classes, with fallback values for missing fields. Login through
 * launch, or a restart through reloadToken, runs initToken. initToken stores the token, company id
 * and break type in both Config and the companion fields, then opens a socket.io connection.
 * Successful punches then push update or create notices over that socket through shared, mutable
 * request templates, so a session must be started before any punch whose reply carries a shift id.
 */
package jp.dralenix.arrow.server.internal

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import jp.dralenix.arrow.server.PUNCH_FEATURE_RESTABLE
import jp.dralenix.arrow.settings.Config
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import rx.Single

/**
 * The class itself holds no state; everything lives in the companion object, so all callers in the
 * process share one token, one socket and one set of templates.
 */
class ServerAPI {
    companion object {
        // HTTPS RPC通信 (the host may point it elsewhere with the system property arrow.endpoint.v2)
        var EndPointV2 = System.getProperty("arrow.endpoint.v2") ?: "https://punch-server.example/release_api/punch/"
            private set
        /**
         * These names are appended directly to EndPointV2 in execRpc with no separator, so any
         * override of the endpoint needs its trailing slash.
         */
        var PUNCH_V2 = "punch"
            private set
        var LOGIN_V2 = "login"
            private set
        var REGISTER_VIEW_V2 = "register_view"
            private set
        var REGISTER_CERTIFY_V2 = "register_certify"
            private set
        var REGISTER_V2 = "register"
            private set
        var LOGOUT_V2 = "logout"
            private set
        var TOKEN_VIABLE_V2 = "token_viable"
            private set

        /**
         * One Gson instance serves request bodies, reply parsing and socket payloads; parsing into
         * Map<String, Any> turns every JSON number into a Double, which is why the callers test
         * `is Double` before calling toInt().
         */
        val gson = Gson()
        /**
         * A single client is reused for every RPC call.
         */
        val http = OkHttpClient()

        // 認証トークン
        var token = ""

        // Node(socket.io) サーバ通信 (system property arrow.endpoint.node)
        var EndPointNode = System.getProperty("arrow.endpoint.node") ?: "https://punch-server.example:8082"
            private set
        lateinit var socket: Socket
        /**
         * Event names passed to execNodeEmit as the socket.io event.
         */
        var REGIST = "regist"
            private set
        var UPDATE = "update"
            private set
        var CREATE = "create"
            private set
        /**
         * Read by the connect listener when it sends the registration message, so it must be set
         * before the socket connects, as initToken does.
         */
        var companyId = 0

        // 更新通知用emitオブジェクト
        var cuTemplateShift = NodeCURequest(0, arrayOf(1, 0), arrayOf("Company", "Shift"), 0)
        /**
         * The templates are shared and rewritten in place: the emit helpers overwrite one slot of
         * an id array and then serialize the whole object, so the slots keep the last ids written.
         * In the shift template only id[1] is ever written; id[0] keeps its initial value.
         */
        var cuTemplateEmployee = NodeCURequest(0, arrayOf(0), arrayOf("Employee"), 0)
        var cuTemplateCard = NodeCURequest(0, arrayOf(0), arrayOf("Employee"), 0)

        // === Private functions ===

        private fun initToken(_token: String, companyId: Int, breakType: Int) {
            // Config holds the values that reloadToken and checkTokenViability read back later,
            // while the companion fields are what execRpc and the templates use. Both must be
            // updated together.
            Config.token = _token
            Config.company_id = companyId
            Config.type = breakType
            token = _token
            ServerAPI.companyId = companyId
            cuTemplateShift.company_id = companyId
            cuTemplateEmployee.company_id = companyId
            cuTemplateCard.company_id = companyId

            // A new socket is created each time a session starts, by launch or by reloadToken, and
            // assigned over the old one; the old one is not disconnected here. Every emit helper
            // reads this lateinit field, so calling them before a session starts throws
            // UninitializedPropertyAccessException.
            socket = IO.socket(EndPointNode)
            socket.on(Socket.EVENT_CONNECT, Emitter.Listener {
                execNodeEmit(REGIST, NodeRegistRequest(0, company_id = ServerAPI.companyId))
            })
            // connect() returns without waiting for the connection, so initToken finishes before
            // the registration message is sent.
            socket.connect()
        }

        /**
         * Sends the shift notice first, then the employee notice. Example: shiftId 42 and
         * employeeId 7 send a shift template with id [1, 42], then an employee template with id
         * [7].
         */
        private fun emitPunchUpdate(shiftId: Int, employeeId: Int) {
            cuTemplateShift.id[1] = shiftId
            execNodeEmit(UPDATE, cuTemplateShift)
            cuTemplateEmployee.id[0] = employeeId
            execNodeEmit(UPDATE, cuTemplateEmployee)
        }

        /**
         * Does the same as emitPunchUpdate under the CREATE event name; the templates keep these
         * ids afterwards.
         */
        private fun emitPunchCreate(shiftId: Int, employeeId: Int) {
            cuTemplateShift.id[1] = shiftId
            execNodeEmit(CREATE, cuTemplateShift)
            cuTemplateEmployee.id[0] = employeeId
            execNodeEmit(CREATE, cuTemplateEmployee)
        }

        /**
         * Writes the employee id into the card template's only slot and sends it as an update.
         */
        private fun emitCardUpdate(employeeId: Int) {
            cuTemplateCard.id[0] = employeeId
            execNodeEmit(UPDATE, cuTemplateCard)
        }

        /**
         * Returns the parsed reply map without checking its "code" field; every public caller
         * interprets the code itself.
         */
        private fun execRpc(
            method: String,
            payload: MutableMap<String, Any>
        ): Single<MutableMap<String, Any>> {
            // This mutates the caller's map and overwrites any "token" key with the current value.
            // Because the public methods call execRpc inside their own Single.create, the token
            // used is the one current at subscription time, not at the time the Single was built.
            payload["token"] = token
            // The HTTP call is a blocking execute() inside the Single; the thread that subscribes
            // does the network I/O. A thrown IOException reaches the subscriber's onError, which
            // each public call hands on to its own subscriber; a non-2xx response is still parsed
            // as a map.
            return Single.create<MutableMap<String, Any>> { subscriber ->
                val url = EndPointV2 + method
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON, gson.toJson(payload))
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
                val res = http.newCall(request).execute()
                val tmpData = res.body()
                // A null or empty body gives an empty map, which callers turn into Unknown codes
                // and default values.
                val returnData = if (tmpData != null) {
                    // Gson returns null for an empty body string, which the elvis turns into an
                    // empty map. A body that is not a JSON object makes fromJson throw, and that
                    // reaches onError the same way an IOException does.
                    gson.fromJson<MutableMap<String, Any>>(tmpData.string(), object : TypeToken<MutableMap<String, Any>>() {}.type) ?: mutableMapOf()
                } else mutableMapOf()
                subscriber.onSuccess(returnData)
            }
        }

        /**
         * The Gson output is rewrapped as an org.json JSONObject so the socket sends a JSON object
         * rather than a quoted string.
         */
        private fun execNodeEmit(method: String, template: Any) {
            socket.emit(method, JSONObject(gson.toJson(template)))
        }

        // ===公開用定義===

        fun reloadToken() {
            // Restarts a session from stored Config values without a login RPC. It does nothing
            // after cleanup, which sets Config.token to null.
            if (Config.token != null) {
                initToken(Config.token ?: "", Config.company_id, Config.type)
            }
        }

        fun launch(
            company_code: String,
            branch_code: String,
            email: String,
            password: String
        ): Single<LaunchResponse> {
            val payload = mutableMapOf<String, Any>(
                "company_code" to company_code,
                "branch_code" to branch_code,
                "mail" to email,
                "pass" to password
            )
            return Single.create { subscriber ->
                execRpc(LOGIN_V2, payload).subscribe({ data ->
                    val code = data["code"]
                    // A missing or non-numeric code becomes Int.MAX_VALUE, which matches no entry,
                    // so fromInt yields Unknown. Example: 2.0 becomes 2, which maps to
                    // AuthenticationFailed.
                    val result = LaunchResult.fromInt((if (code is Double) code.toInt() else Int.MAX_VALUE))
                    val token = data["token"]
                    val companyId = data["company_id"]
                    // break_type comes as a number whose bit 0 allows rests, or as a boolean for
                    // that bit; either starts the session and sets the response's flag.
                    val breakType = when (val value = data["break_type"]) {
                        is Double -> value.toInt()
                        is Boolean -> if (value) 1 else 0
                        else -> null
                    }
                    // The rest flag is computed from the reply whatever the result code is, so a
                    // failed login can still report true.
                    val returnData = LaunchResponse(
                        result,
                        breakType != null && (breakType and PUNCH_FEATURE_RESTABLE) != 0
                    )
                    // A session starts only when all four checks pass. A Success reply lacking a
                    // string token, a numeric company_id or a usable break_type reaches the
                    // subscriber as Success with no session started.
                    if (result == LaunchResult.Success && token is String && companyId is Double && breakType != null) {
                        initToken(token, companyId.toInt(), breakType)
                    }
                    subscriber.onSuccess(returnData)
                }, { subscriber.onError(it) })
            }
        }

        /**
         * Sends an empty payload, so only the token goes to the server. The socket is left open.
         */
        fun cleanup(): Single<Unit> {
            val payload = mutableMapOf<String, Any>()
            // Clears the token locally only after the logout RPC answers, then signals completion.
            return Single.create { subscriber ->
                execRpc(LOGOUT_V2, payload).subscribe({ _ ->
                    token = ""
                    // Nulling Config.token makes later reloadToken calls do nothing. On an RPC
                    // error neither token is cleared.
                    Config.token = null
                    subscriber.onSuccess(Unit)
                }, { subscriber.onError(it) })
            }
        }

        fun checkTokenViability(): Single<Boolean> {
            // The stored token is the one checked, so a restarted process can resume its session.
            token = Config.token ?: ""
            val payload = mutableMapOf<String, Any>()
            return Single.create { subscriber ->
                execRpc(TOKEN_VIABLE_V2, payload).subscribe({ data ->
                    val code = data["code"]
                    // A missing code is treated as 1, so only an explicit 0 means the token is
                    // viable. Transport failures go to onError rather than returning false.
                    val bCode = if (code is Double) code.toInt() else 1
                    if (bCode == 0) subscriber.onSuccess(true)
                    else subscriber.onSuccess(false)
                }, { subscriber.onError(it) })
            }
        }

        /**
         * カード打刻処理
         *
         * @param idm カードのIDmコード
         * @param type 打刻の種類
         * @return RPCレスポンス
         */
        fun punchWithCard(
            idm: String,
            type: PunchType
        ): Single<PunchResponse> {
            // The punch_type value is the PunchType ordinal-like code, for example 2 for
            // RestStart.
            val payload = mutableMapOf<String, Any>(
                "punch_type" to type.type,
                "idm" to idm
            )
            return Single.create { subscriber ->
                execRpc(PUNCH_V2, payload).subscribe({ data ->
                    val code = data["code"]
                    val employeeId = data["employee_id"]
                    val employeeName = data["employee_name"]
                    // Fallbacks for missing fields are Code.Unknown, -1 for the employee id and an
                    // empty name.
                    val returnData = PunchResponse(
                        if (code is Double) Code.fromInt(code.toInt()) else Code.Unknown,
                        if (employeeId is Double) employeeId.toInt() else -1,
                        if (employeeName is String) employeeName else ""
                    )
                    val shiftId = data["shift_id"]
                    // The notices go out only when the reply carries both ids as numbers, and they
                    // are sent before the subscriber is told the result.
                    if (shiftId is Double && employeeId is Double) {
                        emitPunchUpdate(shiftId.toInt(), employeeId.toInt())
                    }
                    subscriber.onSuccess(returnData)
                }, { subscriber.onError(it) })
            }
        }

        /**
         * パスワード打刻処理
         *
         * @param email パスワードに紐づいたメールアドレス
         * @param password パスワード
         * @param type 打刻の種類
         * @return RPCレスポンス
         */
        fun punchWithPassword(
            email: String,
            password: String,
            type: PunchType
        ): Single<PunchResponse> {
            // Only the payload differs from punchWithCard; reply parsing and notices are
            // identical.
            val payload = mutableMapOf<String, Any>(
                "punch_type" to type.type,
                "mail" to email,
                "pass" to password
            )
            return Single.create { subscriber ->
                execRpc(PUNCH_V2, payload).subscribe({ data ->
                    val code = data["code"]
                    val employeeId = data["employee_id"]
                    val employeeName = data["employee_name"]
                    val returnData = PunchResponse(
                        if (code is Double) Code.fromInt(code.toInt()) else Code.Unknown,
                        if (employeeId is Double) employeeId.toInt() else -1,
                        if (employeeName is String) employeeName else ""
                    )
                    val shiftId = data["shift_id"]
                    if (shiftId is Double && employeeId is Double) {
                        emitPunchUpdate(shiftId.toInt(), employeeId.toInt())
                    }
                    subscriber.onSuccess(returnData)
                }, { subscriber.onError(it) })
            }
        }

        /**
         * The employee id is taken from the argument, not the reply, so the response never falls
         * back to -1 here.
         */
        fun forcePunchIn(employee_id: Int): Single<PunchResponse> {
            val payload = mutableMapOf<String, Any>(
                "punch_type" to PunchType.OutOfShiftPunchIn.type,
                "employee_id" to employee_id
            )
            return Single.create { subscriber ->
                execRpc(PUNCH_V2, payload).subscribe({ data ->
                    val code = data["code"]
                    val employeeName = data["employee_name"]
                    val returnData = PunchResponse(
                        if (code is Double) Code.fromInt(code.toInt()) else Code.Unknown,
                        employee_id,
                        if (employeeName is String) employeeName else ""
                    )
                    val shiftId = data["shift_id"]
                    val isShiftCreated = data["create_shift"]
                    // create_shift true sends CREATE notices and false sends UPDATE notices; if it
                    // or shift_id is absent, nothing is emitted.
                    if (isShiftCreated is Boolean && shiftId is Double) {
                        if (isShiftCreated) {
                            emitPunchCreate(shiftId.toInt(), employee_id)
                        } else {
                            emitPunchUpdate(shiftId.toInt(), employee_id)
                        }
                    }
                    subscriber.onSuccess(returnData)
                }, { subscriber.onError(it) })
            }
        }

        /**
         * Fetches every employee with their card status, used before registering a card.
         */
        fun fetchRegistrationEmployeeList(): Single<Array<RegistrationEmployeeData>> {
            val payload = mutableMapOf<String, Any>()
            return Single.create { subscriber ->
                execRpc(REGISTER_VIEW_V2, payload).subscribe({ data ->
                    val employees = data["employees"]
                    val employeeList = mutableListOf<RegistrationEmployeeData>()
                    // If "employees" is missing or not a list, the result is an empty array rather
                    // than an error.
                    if (employees is ArrayList<*>) {
                        for (i in employees) {
                            // Gson decodes nested JSON objects as LinkedTreeMap, so entries of any
                            // other shape are skipped silently. Missing fields default to -1, ""
                            // and false.
                            if (i is LinkedTreeMap<*, *>) {
                                val employeeId = i["employee_id"]
                                val employeeName = i["employee_name"]
                                val card = i["card"]
                                val employee = RegistrationEmployeeData(
                                    if (employeeId is Double) employeeId.toInt() else -1,
                                    if (employeeName is String) employeeName else "",
                                    if (card is Boolean) card else false
                                )
                                employeeList.add(employee)
                            }
                        }
                    }
                    subscriber.onSuccess(employeeList.toTypedArray())
                }, { subscriber.onError(it) })
            }
        }

        /**
         * Checks an employee's password before card registration; the token is added by execRpc.
         */
        fun authForRegistration(
            employee_id: Int,
            password: String
        ): Single<RegistrationAuthResult> {
            val payload = mutableMapOf<String, Any>(
                "employee_id" to employee_id,
                "pass" to password
            )
            return Single.create { subscriber ->
                execRpc(REGISTER_CERTIFY_V2, payload).subscribe({ data ->
                    val result = data["code"]
                    // An absent or non-numeric code gives Unknown; numbers are matched through
                    // fromInt.
                    subscriber.onSuccess(if (result is Double) RegistrationAuthResult.fromInt(result.toInt()) else RegistrationAuthResult.Unknown)
                }, { subscriber.onError(it) })
            }
        }

        /**
         * Binds the card IDm to the employee.
         */
        fun registerCard(
            employee_id: Int,
            idm: String
        ): Single<RegistrationResult> {
            val payload = mutableMapOf<String, Any>(
                "employee_id" to employee_id,
                "idm" to idm
            )
            return Single.create { subscriber ->
                execRpc(REGISTER_V2, payload).subscribe({ data ->
                    val result = data["code"]
                    // Numeric codes with no matching entry also end up as Unknown through fromInt.
                    subscriber.onSuccess(if (result is Double) RegistrationResult.fromInt(result.toInt()) else RegistrationResult.Unknown)
                }, { subscriber.onError(it) })
            }
        }
    }

    /**
     * Login result codes. fromInt scans the values linearly and returns Unknown for any unmatched
     * code; 256 also maps to Unknown directly.
     */
    enum class LaunchResult(val code: Int) {
        Success(0),
        NotRegistered(1),
        AuthenticationFailed(2),
        Failed(100),
        Unknown(256);

        companion object {
            fun fromInt(id: Int): LaunchResult {
                for (i in LaunchResult.values()) {
                    if (i.code == id) return i
                }
                return Unknown
            }
        }
    }

    /**
     * Punch reply codes. Success and failure are distinguished only by the entry, not by numeric
     * range, so callers must compare entries. fromInt falls back to Unknown for unlisted codes.
     */
    enum class Code(val code: Int) {
        NoShift(0),
        NonShiftPunchInSucceeded(1),
        PunchInSucceeded(2),
        PunchOutSucceeded(3),
        RestStartSucceeded(4),
        RestEndSucceeded(5),
        NotRegistered(10),
        AuthenticationFailed(11),
        AlreadyPunchedIn(12),
        NotPunchedIn(13),
        AlreadyResting(14),
        NotResting(15),
        CannotPunchOutWhileResting(16),
        Failed(100),
        TooManyRests(255),
        Unknown(256);
        companion object {
            fun fromInt(num: Int): Code {
                for (i in values()) {
                    if (i.code == num) return i
                }
                return Unknown
            }
        }
    }

    /**
     * Results of authForRegistration, mapped the same way with an Unknown fallback.
     */
    enum class RegistrationAuthResult(val code: Int) {
        Success(0),
        AuthenticationFailed(1),
        AuthInfoNotServed(2),
        Failed(100),
        Unknown(256);

        companion object {
            fun fromInt(id: Int): RegistrationAuthResult {
                for (i in RegistrationAuthResult.values()) {
                    if (i.code == id) return i
                }
                return Unknown
            }
        }
    }

    /**
     * Results of registerCard; any code other than 0, 1 or 100 becomes Unknown.
     */
    enum class RegistrationResult(val code: Int) {
        Success(0),
        AlreadyUsed(1),
        Failed(100),
        Unknown(256);

        companion object {
            fun fromInt(id: Int): RegistrationResult {
                for (i in RegistrationResult.values()) {
                    if (i.code == id) return i
                }
                return Unknown
            }
        }
    }

    /**
     * type is the number sent as punch_type in the punch payloads.
     */
    enum class PunchType(val type: Int) {
        PunchIn(0),
        PunchOut(1),
        RestStart(2),
        RestEnd(3),
        OutOfShiftPunchIn(4)
    }

    /**
     * One row of fetchRegistrationEmployeeList; card is true when the reply says the employee
     * already has one.
     */
    data class RegistrationEmployeeData(
        val employee_id: Int,
        val employee_name: String,
        val card: Boolean
    )

    /**
     * employeeId is -1 when the reply lacks a numeric id, except in forcePunchIn, which echoes its
     * argument.
     */
    data class PunchResponse(
        val code: Code,
        val employeeId: Int,
        val employeeName: String
    )

    /**
     * break_type here is the rest flag derived in launch, not the raw number stored in
     * Config.type.
     */
    data class LaunchResponse(
        val code: LaunchResult,
        val break_type: Boolean
    )

    /**
     * Sent on every connect event with user_id 0 and the current company id.
     */
    data class NodeRegistRequest(
        val user_id: Int,
        val company_id: Int
    )

    /**
     * id and company_id are vars so the shared templates can be rewritten in place. Gson uses the
     * property names as written, so they are also the JSON keys the socket server receives.
     */
    data class NodeCURequest(
        val user_id: Int,
        var id: Array<Int>,
        val table: Array<String>,
        var company_id: Int
    )
}
