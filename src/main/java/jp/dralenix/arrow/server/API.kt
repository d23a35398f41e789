/*
 * Each top-level function hands its arguments straight to the matching ServerAPI call, giving
 * callers one flat set of names for login, punching in with a card or password, forced punching,
 * card registration and cleanup. The constants give integer codes for card state, punch features
 * and punch direction.
 */
package jp.dralenix.arrow.server

import com.fasterxml.jackson.databind.ObjectMapper
import jp.dralenix.arrow.server.internal.ServerAPI

private val objectMapper = ObjectMapper()

fun apiRequestLogin(companyCode: String, branchCode: String, mail: String, password: String) =
    ServerAPI.launch(companyCode, branchCode, mail, password)

fun apiRequestPunchCard(idm: String, punchType: ServerAPI.PunchType) = ServerAPI.punchWithCard(idm, punchType)
fun apiRequestPunchPassword(mail: String, password: String, punchType: ServerAPI.PunchType) =
    ServerAPI.punchWithPassword(mail, password, punchType)

fun apiRequestPunchForce(employeeId: Int) = ServerAPI.forcePunchIn(employeeId)

fun apiRequestViewRegisterCard() = ServerAPI.fetchRegistrationEmployeeList()
fun apiRequestRegisterCard(employeeId: Int, idm: String) =
    ServerAPI.registerCard(employeeId, idm)
fun apiRequestCertifyRegisterCard(employeeId: Int, password: String) =
    ServerAPI.authForRegistration(employeeId, password)

fun apiRequestClose() = ServerAPI.cleanup()

const val CARD_STATE_UNREGISTERED = 0
const val CARD_STATE_REGISTERED = 1

const val PUNCH_FEATURE_NONE = 0
/**
 * Equals 1 and is a bit flag, so features combine with or, and PUNCH_FEATURE_NONE means no bit is
 * set.
 */
const val PUNCH_FEATURE_RESTABLE = 1 shl 0

const val PUNCH_TYPE_GOING = 0
const val PUNCH_TYPE_LEAVING = 1
