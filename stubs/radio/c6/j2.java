/* Stand-in for Google Cast's feature names (play-services-cast-framework) that its usage log takes. */
package radio.c6;

public enum j2 {
    CAST_DEFAULT_MEDIA_ROUTER_DIALOG
}
