package app.valbevo

private class LogoutAction(private val model: AppViewModel, private val clearAll: Boolean) {
    suspend operator fun invoke() {
        // clearAll wipes the whole store; a plain sign-out removes only the session.
        if (clearAll) model.store.clear() else model.store.clearSession()
        // The token is dropped before the in-memory state is reset.
        model.api.token = null
        model.messages.clear()
        model.user = null
        model.otpSent = false
        model.otp = ""
        model.phone = ""
        model.typing = false
        model.mood = null
        model.disappearing = false
        model.showPaywall = false
        // clearAll returns to onboarding; a plain sign-out returns to the
        // phone/OTP login instead.
        model.stage = if (clearAll) Stage.ONBOARDING else Stage.LOGIN
    }
}
