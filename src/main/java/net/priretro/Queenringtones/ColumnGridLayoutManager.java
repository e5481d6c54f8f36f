/*
 * Chooses the span count of a grid RecyclerView from the view's width: on phones it keeps the
 * count given to the constructor, while on tablets it picks the count whose column width comes
 * closest to the screen width divided by that count. The count is recomputed whenever the manager
 * is attached to a window; if the view has no width yet, a one-shot global layout listener
 * recomputes it after layout. The RecyclerView is held only through a weak reference, which is
 * cleared on detach.
 */
package net.priretro.Queenringtones;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, adapts the span count to the width
 * of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak so the manager does not keep a RecyclerView alive; while it is empty, computeSpanCount
     * returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Kept equal to the count last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor; every recompute starts from it.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount )
    {
        super(context, spanCount);
        initialSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>( null );
    }

    protected final int computeSpanCount( final int spanCount )
    {
        int newSpans = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if ( recyclerView == null ) {
            // return initial spanCount
            return newSpans;
        }
        final int recyclerViewWidth = recyclerView.getWidth();
        Context context = recyclerView.getContext();
        // A width of 0 means no layout has happened yet, so the argument is returned for now and
        // the listener recomputes later.
        if ( recyclerViewWidth == 0 ) // layout hasn't finished yet
        {
            // return initial spanCount and listen for layout with
            // SpanCountLayoutListener 
            recyclerView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(
                                    new SpanCountLayoutListener(
                                            recyclerView ));
        }
        else if ( ScreenUtils.isTablet(
                context ) )
        {
            // tablet: pick the span count whose column width is closest
            // to the screen width divided by the initial span count
            final int imageWidth = ScreenUtils.getScreenWidth( 
                            context ) / spanCount;
            int prevDiff = Integer.MAX_VALUE;
            int minDiff = Integer.MAX_VALUE; 
            // Example: screen width 1200 and spanCount 3 give imageWidth 400; in a 2000-pixel
            // view, 3 spans give diff 266, 4 give 100, 5 give 0 and 6 give 67, which is above the
            // previous diff, so the loop stops and keeps 5. At most spanCount + 8 is tried.
            for ( int delta = 0; delta < 9; ++delta )
            {
                int spans = spanCount + delta;
                final int diff = 
                    Math.abs(recyclerViewWidth / spans - imageWidth);
                if ( diff < minDiff )
                {
                    newSpans = spans;
                    minDiff = diff;
                }
                else if ( diff > prevDiff )
                {
                    break;
                }
                prevDiff = diff;
            }
        }
        else // phone 
        {
            // keep the initial spanCount
        }
        return newSpans;
    }

    @Override
    public void onAttachedToWindow( RecyclerView view )
    {
        super.onAttachedToWindow( view );
        recyclerViewRef = new WeakReference<RecyclerView>(
                        view );
        setSpanCount( computeSpanCount( initialSpanCount ));
    }

    @Override
    public void onDetachedFromWindow( RecyclerView view,
                    RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( view, recycler );
        recyclerViewRef = new WeakReference<RecyclerView>(
                        null );
    }

    @Override
    public void setSpanCount( int spanCount )
        {
            super.setSpanCount( spanCount );
            this.spanCount = spanCount;
        }

    protected final class SpanCountLayoutListener implements
                    ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(
                RecyclerView recyclerView )
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first so that it fires only once;
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on, so older versions use
            // the deprecated name.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            {
                recyclerView.getViewTreeObserver()
                                .removeGlobalOnLayoutListener( this );
            }
            else
            {
                recyclerView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener( this );
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                            .getLayoutManager();
            // The manager is read back from the view, so the new count goes to whichever
            // GridLayoutManager the view holds when layout finishes.
            layoutManager.setSpanCount( computeSpanCount( initialSpanCount ) );
        }
    }
}
