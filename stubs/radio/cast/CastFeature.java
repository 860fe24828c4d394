/* Stand-in for Google Cast's feature names (play-services-cast-framework) that its usage log takes. */
package radio.cast;

public enum CastFeature {
    CAST_DEFAULT_MEDIA_ROUTER_DIALOG
}
