package app.valbevo

/**
 * The app's screens; Root shows the one matching the current stage.
 */
enum class Stage { ONBOARDING, LOGIN, CHAT, CALL, PROFILE }
