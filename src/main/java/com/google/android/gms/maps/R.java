package com.google.android.gms.maps;

public final class R {
  private R() {}

  public static final class attr {
    public static int ambientEnabled = 2130968625;

    public static int backgroundColor = 2130968652;

    public static int cameraBearing = 2130968738;

    public static int cameraMaxZoomPreference = 2130968739;

    public static int cameraMinZoomPreference = 2130968740;

    public static int cameraTargetLat = 2130968741;

    public static int cameraTargetLng = 2130968742;

    public static int cameraTilt = 2130968743;

    public static int cameraZoom = 2130968744;

    public static int latLngBoundsNorthEastLatitude = 2130969230;

    public static int latLngBoundsNorthEastLongitude = 2130969231;

    public static int latLngBoundsSouthWestLatitude = 2130969232;

    public static int latLngBoundsSouthWestLongitude = 2130969233;

    public static int liteMode = 2130969329;

    public static int mapId = 2130969356;

    public static int mapType = 2130969357;

    public static int uiCompass = 2130969876;

    public static int uiMapToolbar = 2130969877;

    public static int uiRotateGestures = 2130969878;

    public static int uiScrollGestures = 2130969879;

    public static int uiScrollGesturesDuringRotateOrZoom = 2130969880;

    public static int uiTiltGestures = 2130969881;

    public static int uiZoomControls = 2130969882;

    public static int uiZoomGestures = 2130969883;

    public static int useViewLifecycle = 2130969888;

    public static int zOrderOnTop = 2130969923;

    private attr() {}
  }

  public static final class id {
    public static int hybrid = 2131296672;

    public static int none = 2131296827;

    public static int normal = 2131296828;

    public static int satellite = 2131296977;

    public static int terrain = 2131297097;

    private id() {}
  }

  public static final class styleable {
    public static int MapAttrs_ambientEnabled = 0;

    public static int MapAttrs_backgroundColor = 1;

    public static int MapAttrs_cameraBearing = 2;

    public static int MapAttrs_cameraMaxZoomPreference = 3;

    public static int MapAttrs_cameraMinZoomPreference = 4;

    public static int MapAttrs_cameraTargetLat = 5;

    public static int MapAttrs_cameraTargetLng = 6;

    public static int MapAttrs_cameraTilt = 7;

    public static int MapAttrs_cameraZoom = 8;

    public static int MapAttrs_latLngBoundsNorthEastLatitude = 9;

    public static int MapAttrs_latLngBoundsNorthEastLongitude = 10;

    public static int MapAttrs_latLngBoundsSouthWestLatitude = 11;

    public static int MapAttrs_latLngBoundsSouthWestLongitude = 12;

    public static int MapAttrs_liteMode = 13;

    public static int MapAttrs_mapId = 14;

    public static int MapAttrs_mapType = 15;

    public static int MapAttrs_uiCompass = 16;

    public static int MapAttrs_uiMapToolbar = 17;

    public static int MapAttrs_uiRotateGestures = 18;

    public static int MapAttrs_uiScrollGestures = 19;

    public static int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;

    public static int MapAttrs_uiTiltGestures = 21;

    public static int MapAttrs_uiZoomControls = 22;

    public static int MapAttrs_uiZoomGestures = 23;

    public static int MapAttrs_useViewLifecycle = 24;

    public static int MapAttrs_zOrderOnTop = 25;

    public static int[] MapAttrs = {2130968625, 2130968652, 2130968738, 2130968739, 2130968740, 2130968741,
        2130968742, 2130968743, 2130968744, 2130969230, 2130969231, 2130969232, 2130969233, 2130969329,
        2130969356, 2130969357, 2130969876, 2130969877, 2130969878, 2130969879, 2130969880, 2130969881,
        2130969882, 2130969883, 2130969888, 2130969923};

    private styleable() {}
  }
}
