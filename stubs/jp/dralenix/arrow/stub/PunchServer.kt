/*
 * Stand-in for the punch server, which can't be had here: JSON-RPC over HTTP (POST <base>/<method>,
 * a JSON object in and out, the token in every request) on the JDK's own HTTP server, and a
 * socket.io server (netty-socketio) that hears regist, update and create. State (companies,
 * terminals, employees, cards, shifts, punches, rests, tokens) is read from a seed file and changed
 * by the calls. Start it alone with its main: [seed file] [http port] [socket.io port].
 */
package jp.dralenix.arrow.stub

import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.Transport
import com.corundumstudio.socketio.protocol.Packet
import com.corundumstudio.socketio.protocol.PacketType
import com.corundumstudio.socketio.transport.NamespaceClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import com.corundumstudio.socketio.Configuration as SocketConfiguration

/**
 * Serves JSON-RPC over HTTP and socket.io events from state loaded from the seed file, between
 * start() and stop(). Each HTTP request is named by its last path segment and logged to requests.
 * It is then answered by call under a lock on this instance, so employees change one request at a
 * time. login maps a fresh UUID token to a company, and every other method finds its company
 * through that token or answers code 1 (token_viable) or 100. Punches move an employee between
 * Out, In and Resting, and codes 1 to 5 are appended to punches; socket.io regist joins a company
 * room, where update and create are relayed.
 */
class PunchServer(seed: File = File("stubs/punch-seed.json"), val httpPort: Int = 18080, val nodePort: Int = 18082) {
    class Seed(val companies: List<Company>)
    class Terminal(val mail: String, val password: String)
    /** break_type is sent as the seed gives it: a number (bit 0: rests) or a boolean. */
    class Company(
        val company_id: Int, val company_code: String, val branch_code: String, val break_type: Any,
        val rest_limit: Int, val terminal: Terminal, val employees: MutableList<Employee>
    )
    class Employee(val id: Int, val name: String, val mail: String?, val password: String?, var idm: String?, val shift_today: Boolean) {
        var shiftId: Int? = null
        var state = State.Out
        var rests = 0
    }
    enum class State { Out, In, Resting }

    val companies = Gson().fromJson(seed.readText(), Seed::class.java).companies
    /** token -> company id */
    val tokens = mutableMapOf<String, Int>()
    /** "employee id:punch type", in the order punched */
    val punches = CopyOnWriteArrayList<String>()
    /** RPC method names, in the order called */
    val requests = CopyOnWriteArrayList<String>()
    /** "event company_id", in the order heard */
    val events = CopyOnWriteArrayList<String>()
    private var nextShiftId = 1

    init {
        // Gson skips the field initialisers, so the day's state is set here.
        for (employee in companies.flatMap { it.employees }) {
            employee.state = State.Out
            if (employee.shift_today) employee.shiftId = nextShiftId++
        }
    }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0).apply {
        createContext("/") { exchange ->
            val method = exchange.requestURI.path.substringAfterLast('/')
            val request: Map<String, Any?> = Gson().fromJson(exchange.requestBody.reader().readText(),
                object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
            requests.add(method)
            val reply = synchronized(this@PunchServer) { call(method, request) }
            println("punch server: $method ${request - "pass"} -> $reply")
            val body = Gson().toJson(reply).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private val node = SocketIOServer(SocketConfiguration().apply {
        hostname = "127.0.0.1"
        port = nodePort
        socketConfig.isReuseAddress = true
    }).apply {
        addEventListener("regist", Map::class.java) { client, data, _ ->
            events.add("regist ${number(data["company_id"])}")
            println("punch server: socket.io regist $data")
            client.joinRoom("company ${number(data["company_id"])}")
        }
        for (name in listOf("update", "create")) {
            addEventListener(name, Map::class.java) { client, data, _ ->
                events.add("$name ${number(data["company_id"])}")
                println("punch server: socket.io $name $data")
                getRoomOperations("company ${number(data["company_id"])}").sendEvent(name, client, data)
            }
        }
    }

    /*
     * netty-socketio answers a pending poll with one noop when the client's websocket probe comes;
     * a poll that the client starts just after stays open, and the client's upgrade, with every
     * emit behind it, waits for that poll. A Node engine.io server sends noops every 100 ms while
     * a client upgrades; this does the same for the clients still on polling.
     */
    private val noops = Executors.newSingleThreadScheduledExecutor { Thread(it, "punch server noops").apply { isDaemon = true } }

    fun start(): PunchServer {
        http.start()
        node.start()
        noops.scheduleAtFixedRate({
            for (client in node.allClients) {
                val head = (client as NamespaceClient).baseClient
                if (head.currentTransport == Transport.POLLING) head.send(Packet(PacketType.NOOP), Transport.POLLING)
            }
        }, 100, 100, TimeUnit.MILLISECONDS)
        println("punch server: http://127.0.0.1:$httpPort/ and socket.io on 127.0.0.1:$nodePort")
        return this
    }

    fun stop() {
        noops.shutdownNow()
        http.stop(0)
        node.stop()
    }

    fun employee(id: Int) = companies.flatMap { it.employees }.first { it.id == id }

    private fun number(value: Any?): Int? = (value as? Number)?.toInt()

    private fun call(method: String, request: Map<String, Any?>): Map<String, Any?> {
        if (method == "login") return login(request)
        val company = companies.firstOrNull { it.company_id == tokens[request["token"]] }
            ?: return mapOf("code" to if (method == "token_viable") 1 else 100)
        return when (method) {
            "token_viable" -> mapOf("code" to 0)
            "logout" -> { tokens.remove(request["token"]); mapOf("code" to 0) }
            "punch" -> punch(company, request)
            "register_view" -> mapOf("code" to 0, "employees" to company.employees.map {
                mapOf("employee_id" to it.id, "employee_name" to it.name, "card" to (it.idm != null))
            })
            "register_certify" -> {
                val employee = company.employees.firstOrNull { it.id == number(request["employee_id"]) }
                mapOf("code" to when {
                    employee == null -> 100
                    employee.password == null -> 2
                    employee.password != request["pass"] -> 1
                    else -> 0
                })
            }
            "register" -> {
                val employee = company.employees.firstOrNull { it.id == number(request["employee_id"]) }
                val idm = request["idm"] as? String
                val holder = companies.flatMap { it.employees }.firstOrNull { it.idm.equals(idm, ignoreCase = true) }
                mapOf("code" to when {
                    employee == null || idm.isNullOrEmpty() -> 100
                    holder != null && holder !== employee -> 1
                    else -> { employee.idm = idm; 0 }
                })
            }
            else -> mapOf("code" to 100)
        }
    }

    private fun login(request: Map<String, Any?>): Map<String, Any?> {
        val fields = listOf("company_code", "branch_code", "mail", "pass").map { request[it] as? String }
        if (fields.any { it.isNullOrEmpty() }) return mapOf("code" to 100)
        val (companyCode, branchCode, mail, pass) = fields
        val company = companies.firstOrNull { it.company_code == companyCode && it.branch_code == branchCode }
            ?: return mapOf("code" to 1)
        if (company.terminal.mail != mail || company.terminal.password != pass) return mapOf("code" to 2)
        val token = UUID.randomUUID().toString()
        tokens[token] = company.company_id
        return mapOf("code" to 0, "token" to token, "company_id" to company.company_id, "break_type" to company.break_type)
    }

    private fun punch(company: Company, request: Map<String, Any?>): Map<String, Any?> {
        val type = number(request["punch_type"])
        val idm = request["idm"] as? String
        val employee = when {
            type == 4 -> company.employees.firstOrNull { it.id == number(request["employee_id"]) }
                ?: return mapOf("code" to 100)
            idm != null -> company.employees.firstOrNull { it.idm.equals(idm, ignoreCase = true) }
                ?: return mapOf("code" to 10)
            else -> company.employees.firstOrNull { it.mail == request["mail"] && it.password != null && it.password == request["pass"] }
                ?: return mapOf("code" to 11)
        }
        var created = false
        val code = when (type) {
            0 -> when {
                employee.shiftId == null -> 0
                employee.state != State.Out -> 12
                else -> { employee.state = State.In; 2 }
            }
            1 -> when (employee.state) {
                State.Out -> 13
                State.Resting -> 16
                State.In -> { employee.state = State.Out; 3 }
            }
            2 -> when {
                employee.state == State.Out -> 13
                employee.state == State.Resting -> 14
                employee.rests >= company.rest_limit -> 255
                else -> { employee.state = State.Resting; employee.rests++; 4 }
            }
            3 -> if (employee.state != State.Resting) 15 else { employee.state = State.In; 5 }
            4 -> {
                if (employee.shiftId == null) {
                    employee.shiftId = nextShiftId++
                    created = true
                }
                employee.state = State.In
                1
            }
            else -> 100
        }
        if (code in 1..5) punches.add("${employee.id}:$type")
        val reply = mutableMapOf<String, Any?>("code" to code, "employee_id" to employee.id, "employee_name" to employee.name)
        employee.shiftId?.let { reply["shift_id"] = it }
        if (type == 4) reply["create_shift"] = created
        return reply
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            PunchServer(File(args.getOrElse(0) { "stubs/punch-seed.json" }),
                args.getOrNull(1)?.toInt() ?: 18080, args.getOrNull(2)?.toInt() ?: 18082).start()
        }
    }
}
