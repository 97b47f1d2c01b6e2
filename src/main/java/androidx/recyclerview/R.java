package androidx.recyclerview;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int fastScrollEnabled = 0x7f02000c;
    public static int fastScrollHorizontalThumbDrawable = 0x7f02000d;
    public static int fastScrollHorizontalTrackDrawable = 0x7f02000e;
    public static int fastScrollVerticalThumbDrawable = 0x7f02000f;
    public static int fastScrollVerticalTrackDrawable = 0x7f020010;
    public static int layoutManager = 0x7f020025;
    public static int recyclerViewStyle = 0x7f02002f;
    public static int reverseLayout = 0x7f020035;
    public static int spanCount = 0x7f020049;
    public static int stackFromEnd = 0x7f02004a;
  }

  public static final class dimen {
    private dimen() {}

    public static int fastscroll_default_thickness = 0x7f04002a;
    public static int fastscroll_margin = 0x7f04002b;
    public static int fastscroll_minimum_range = 0x7f04002c;
    public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f04002d;
    public static int item_touch_helper_swipe_escape_max_velocity = 0x7f04002e;
    public static int item_touch_helper_swipe_escape_velocity = 0x7f04002f;
  }

  public static final class id {
    private id() {}

    public static int item_touch_helper_previous_elevation = 0x7f070074;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] RecyclerView = { 0x010100c4, 0x010100eb, 0x010100f1, 0x7f02000c, 0x7f02000d, 0x7f02000e, 0x7f02000f, 0x7f020010, 0x7f020025, 0x7f020035, 0x7f020049, 0x7f02004a };
    /**
      <p>This symbol is the offset where the {@link android.R.attr#orientation}
      attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_android_orientation = 0;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#clipToPadding}
      attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_android_clipToPadding = 1;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
      attribute's value can be found in the {@link #RecyclerView} array.

      @attr name android:descendantFocusability
     */
    public static int RecyclerView_android_descendantFocusability = 2;
    /**
     * 
     * @attr name androidx.recyclerview:fastScrollEnabled
     */
    public static int RecyclerView_fastScrollEnabled = 3;
    /**
     * 
     * @attr name androidx.recyclerview:fastScrollHorizontalThumbDrawable
     */
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    /**
     * 
     * @attr name androidx.recyclerview:fastScrollHorizontalTrackDrawable
     */
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    /**
     * 
     * @attr name androidx.recyclerview:fastScrollVerticalThumbDrawable
     */
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    /**
     * 
     * @attr name androidx.recyclerview:fastScrollVerticalTrackDrawable
     */
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    /**
     * 
     * @attr name androidx.recyclerview:layoutManager
     */
    public static int RecyclerView_layoutManager = 8;
    /**
     * 
     * @attr name androidx.recyclerview:reverseLayout
     */
    public static int RecyclerView_reverseLayout = 9;
    /**
     * 
     * @attr name androidx.recyclerview:spanCount
     */
    public static int RecyclerView_spanCount = 10;
    /**
     * 
     * @attr name androidx.recyclerview:stackFromEnd
     */
    public static int RecyclerView_stackFromEnd = 11;
  }
}
