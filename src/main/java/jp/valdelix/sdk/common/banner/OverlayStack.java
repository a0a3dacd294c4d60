/*
 * Keeps a static registry of open ad views, with one Stack per AdType, shared by every caller.
 * push adds a view under its type, creating the stack on first use, and remove drops it. getAll
 * flattens every stack, and find searches one type by exact class. focusFullScreenView uses getAll
 * to choose a full-screen view to bring forward.
 */
package jp.valdelix.sdk.common.banner;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.valdelix.sdk.common.SdkModule.AdType;

public class OverlayStack {

    private static Map<AdType, Stack<AdViewCore>> stacks = new HashMap<AdType, Stack<AdViewCore>>();

    /**
     * Order across types follows HashMap iteration and is not fixed. Within one type, views come
     * from the bottom of the stack up.
     */
    public static List<AdViewCore> getAll() {
        List<AdViewCore> items = new ArrayList<AdViewCore>();
        for (Stack<AdViewCore> stack: stacks.values()) {
            items.addAll(stack);
        }
        return items;
    }

    /**
     * Classes are compared with ==, so a subclass of cls does not match. Returns the earliest
     * pushed match, or null for an unknown type or no match.
     */
    public static AdViewCore find(AdType adType, Class<? extends AdViewCore> cls) {
        Stack<AdViewCore> stack = stacks.get(adType);
        if (stack != null) {
            for (AdViewCore view : stack) {
                if (view.getClass() == cls) {
                    return view;
                }
            }
        }
        return null;
    }

    public static void push(AdType adType, AdViewCore ad) {
        Stack<AdViewCore> stack = stacks.get(adType);
        if (stack == null) {
            stack = new Stack<AdViewCore>();
        }
        stack.push(ad);
        stacks.put(adType, stack);
    }

	/**
	 * Posts a request for the first full-screen view in getAll order to come to the front and take
	 * focus on the main thread.
	 */
	public static void focusFullScreenView() {
		 for (final AdViewCore v : getAll())
         {
			 if (v.isFullScreen())
			 {
	            new Handler(Looper.getMainLooper()).post(new Runnable() {
	                @Override
	                public void run() {
	                    v.bringToFrontAndFocus();
	                }
	            });
	            break;
			 }
         }
	}

	public static void remove(AdType adType, AdViewCore ad) {
		Stack<AdViewCore> stack = stacks.get(adType);
        if (stack != null) {
            // Removes the first equal entry; when the type has no stack, nothing happens. A stack
            // that becomes empty stays in the map.
            stack.remove(ad);
            stacks.put(adType, stack);
        }
	}

}
