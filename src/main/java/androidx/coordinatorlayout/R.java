package androidx.coordinatorlayout;

/**
 * Resource lookup table.
 */

public final class R {
  private R() {}

  public static final class id {
    public static int bottom = 2131296367;
    public static int end = 2131296469;
    public static int left = 2131296557;
    public static int none = 2131296659;
    public static int right = 2131296733;
    public static int start = 2131296799;
    public static int top = 2131296849;

    private id() {}
  }

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130968916;
    public static int keylines = 2130969219;
    public static int layout_anchor = 2130969231;
    public static int layout_anchorGravity = 2130969232;
    public static int layout_behavior = 2130969233;
    public static int layout_dodgeInsetEdges = 2130969282;
    public static int layout_insetEdge = 2130969292;
    public static int layout_keyline = 2130969293;
    public static int statusBarBackground = 2130969651;

    private attr() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131952790;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = {2130969219, 2130969651};
    public static int CoordinatorLayout_keylines;
    public static int CoordinatorLayout_statusBarBackground = 1;
    public static int[] CoordinatorLayout_Layout = {16842931, 2130969231, 2130969232, 2130969233, 2130969282,
        2130969292, 2130969293};
    public static int CoordinatorLayout_Layout_android_layout_gravity;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    private styleable() {}
  }
}
