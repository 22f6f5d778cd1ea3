/*
 * Kinds of web content the player dialog can show; each kind changes the layout, back handling,
 * events and analytics.
 */
package webplayer;

public enum PlayerType {
    EXTERNAL_LINK,
    ONLINE_GAME,
    WEB_BROWSER,
    HTML_PLAYBACK,
    ROVIO
}
