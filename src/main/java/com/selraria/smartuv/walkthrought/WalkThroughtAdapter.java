/*
 * Shows a swipeable walkthrough with one page per ModelObject constant, each inflated from that
 * constant's layout resource. Every tap on a page, or on its ok/start button, is turned into a
 * Message sent to the Handler given at construction. The Handler's owner decides what NEXT and
 * FINISH do. On the THIRD page, isFirst picks whether the start button or the ok button is shown.
 */
package com.selraria.smartuv.walkthrought;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.selraria.smartuv.R;

public class WalkThroughtAdapter extends PagerAdapter implements View.OnClickListener{
    /**
     * Values put in Message.what: NEXT for a tap anywhere on a page, FINISH for a tap on btnOk or
     * btnStart.
     */
    public static final int NEXT = 1;
    public static final int FINISH = 2;
    Context mContext;
    Handler mHandler;
    /**
     * True shows btnStart on the THIRD page, false shows btnOk; the two do the same thing when
     * tapped.
     */
    boolean isFirst;

    public WalkThroughtAdapter(Context context, Handler handler, boolean isFirst) {
        mContext = context;
        mHandler = handler;
        this.isFirst = isFirst;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The pager asks only for positions below getCount(), so position always indexes a valid
        // constant.
        ModelObject modelObject = ModelObject.values()[position];
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup) inflater.inflate(modelObject.getLayoutResId(), collection, false);
        layout.setOnClickListener(this);
        if(modelObject == ModelObject.THIRD) {
            if(isFirst) {
                layout.findViewById(R.id.btnOk).setVisibility(View.GONE);
                layout.findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.btnStart).setOnClickListener(this);
            }
            else {
                layout.findViewById(R.id.btnStart).setVisibility(View.GONE);
                layout.findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.btnOk).setOnClickListener(this);
            }
        }

        // The layout is added here and returned as the key object, so isViewFromObject can match
        // it by identity and destroyItem can remove it.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return ModelObject.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        ModelObject customPagerEnum = ModelObject.values()[position];
        return mContext.getString(customPagerEnum.getTitleResId());
    }

    @Override
    public void onClick(View view) {
        // Message.obtain() reuses a pooled message, and the handler receives it later on its own
        // looper.
        Message msg =Message.obtain();
        switch (view.getId()) {
            case R.id.btnOk:
            case R.id.btnStart:
                msg.what = FINISH;
                break;
            default:
                msg.what = NEXT;
                break;
        }
        mHandler.sendMessage(msg);
    }
}
