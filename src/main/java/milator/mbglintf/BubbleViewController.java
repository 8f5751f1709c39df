package milator.mbglintf;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import milator.view.R;

/**
 * BubbleViewController shows a simple bubble with a text button and a
 * dismiss button on the map view.
 * 
 */
public class BubbleViewController extends BubbleViewControllerBase {
  Button _bubbleTextButton;
  Button _dismissButton;
  private BubbleViewControllerBase.BubbleViewTappedListener _listener;
  
  public BubbleViewController(Context context, MapViewLayout mapviewHolder) {
    super(context, mapviewHolder, R.layout.bubble_poi);
    View thisView = this.getTopView();
    
    _bubbleTextButton = (Button)thisView.findViewById(R.id.bubbletext);
    // Until setTapListener is called, tapping the text hides the bubble just as the dismiss button
    // does.
    _bubbleTextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // very simple to hide the view. just set visibility to GONE.
        BubbleViewController.this.setVisibility(View.GONE);
      }
    });
 
    _dismissButton = (Button)thisView.findViewById(R.id.dismissbubble);
    _dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // very simple to hide the view. just set visibility to GONE.
        BubbleViewController.this.setVisibility(View.GONE);
      }
    });
    
    _listener = null;
  }

  public void setText(String s) {
    _bubbleTextButton.setText(s);
  }
  
  public void setTapListener(BubbleViewControllerBase.BubbleViewTappedListener listener) {
    _listener = listener;
    // This replaces the hide handler, so tapping the text only notifies the listener and no longer
    // hides the bubble.
    _bubbleTextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With a null listener, tapping the text does nothing.
        if (_listener != null)
          _listener.bubbleViewTapped();
      }
    });
  }

}
