/*
 * Groups POI animations into five numbered states and tracks which states are active and which
 * animations are running. parse fills states from JSON events: onCreate 0, onUpdate 1, onDelete 2,
 * onFocus 3, onClick 4. startState and stopState move a state's animations into and out of the
 * shared activeAnimations list that PoiRenderer applies each frame. Once state 2 is active, no
 * further state can start. copyStateFrom lets a replacement controller continue another's running
 * states.
 */
package com.pelvalia.render.anim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimationController {

    private static final String TAG = AnimationController.class.getSimpleName();

    /**
     * Keys are fixed at 0 to 4; other state numbers fail at the lookup or the stateActive index.
     */
    private final HashMap animationsByState;
    private boolean[] stateActive;
    private final ArrayList activeAnimations;

    public AnimationController() {
        animationsByState = new HashMap();
        animationsByState.put( Integer.valueOf( 0 ), new ArrayList() );
        animationsByState.put( Integer.valueOf( 1 ), new ArrayList() );
        animationsByState.put( Integer.valueOf( 2 ), new ArrayList() );
        animationsByState.put( Integer.valueOf( 3 ), new ArrayList() );
        animationsByState.put( Integer.valueOf( 4 ), new ArrayList() );
        stateActive = new boolean[5];
        activeAnimations = new ArrayList();
    }

    public void addAnimations(ArrayList anims, int state) {
        if (anims != null) {
            ((ArrayList) animationsByState.get( Integer.valueOf( state ) )).addAll( anims );
        }
    }

    public void copyStateFrom(AnimationController other) {
        // The other controller's update animations are stopped and removed, so state 1 is never
        // carried over.
        other.stopState( 1 );
        ((ArrayList) other.animationsByState.get( Integer.valueOf( 1 ) )).clear();
        Set<Integer> keys = animationsByState.keySet();
        for (Integer state : keys){
            if (other.stateActive[state] ) {
                if (!((ArrayList) other.animationsByState.get( state )).isEmpty() && !((ArrayList) animationsByState.get( state )).isEmpty()) {
                    // Every animation of the state takes the start time of the other controller's
                    // first one, so the timeline continues without restarting.
                    long startTime = ((PoiAnimation) ((ArrayList) other.animationsByState.get( state )).get( 0 )).startTime;
                    Iterator it = ((ArrayList) animationsByState.get( state )).iterator();
                    for (;it.hasNext();) {
                        PoiAnimation anim = (PoiAnimation) it.next();
                        anim.startTime = startTime;
                        anim.running = true;
                    }
                    activeAnimations.addAll( (ArrayList) animationsByState.get( state ) );
                }
            }
        }
        stateActive = other.stateActive;
    }

    public void startState(int state) {
        Integer key = Integer.valueOf( state );
        // Skipped if the state still has a running animation or if the delete state is active.
        if (isStateRunning( state ) || stateActive[2]) {
            return;
        }
        stateActive[state] = true;
        if (animationsByState.containsKey( key )) {
            ArrayList list = (ArrayList) animationsByState.get( key );
            activeAnimations.addAll( list );
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                ((PoiAnimation) iter.next()).start();
            }
        }
    }

    private boolean isStateRunning(int state) {
        Integer i = Integer.valueOf( state );
        boolean rc = false;
        // Finished animations found before the first running one are dropped from
        // activeAnimations, so a restart after they end does not add duplicates.
        if (stateActive[state] && animationsByState.containsKey( i )) {
            ArrayList animl = (ArrayList) animationsByState.get( i );
            Iterator iter = animl.iterator();
            while (iter.hasNext()) {
                PoiAnimation nextAnim = (PoiAnimation) iter.next();
                if (nextAnim.isRunning()) {
                    rc = true;
                    break;
                }
                else {
                    activeAnimations.remove( nextAnim );
                }
            }
        }
        return rc;
    }

    public void stopState(int state) {
        // A state that is not active is left alone.
        if (!stateActive[state]) {
            return;
        }
        stateActive[state] = false;
        Integer i = Integer.valueOf( state );
        if (animationsByState.containsKey( i )) {
            ArrayList animl = (ArrayList) animationsByState.get( i );
            activeAnimations.removeAll( animl );
            Iterator iter = animl.iterator();
            while (iter.hasNext()) {
                ((PoiAnimation) iter.next()).stop();
            }
        }
    }

    /**
     * Returns the live list; PoiRenderer iterates it every frame.
     */
    public ArrayList getActiveAnimations() {
        return activeAnimations;
    }

    public boolean isStateFinished() {
        boolean rListDone = false;
        // True only while state 2 is active and none of its animations runs; an empty delete list
        // reports finished at once.
        if (stateActive[2]) {
            rListDone = true;
            ArrayList animl = (ArrayList) animationsByState.get( Integer.valueOf( 2 ) );
            Iterator iter = animl.iterator();
            while (iter.hasNext()) {
                PoiAnimation nextAnim = (PoiAnimation) iter.next();
                rListDone = rListDone & !nextAnim.isRunning();
            }
        }
        return rListDone;
    }

    public List getAnimations(int state) {
        return animationsByState.containsKey( Integer.valueOf( state ) ) ? (List) animationsByState.get( Integer.valueOf( state ) )
                : Collections.emptyList();
    }

    public void copyMissingFrom(AnimationController controller) {
        if (controller == null) {
            return;
        }
        else {
            synchronized (animationsByState) {
                Set<Integer> keys = animationsByState.keySet();
                for (Integer i : keys) {
                    ArrayList srcActionArray = (ArrayList) controller.animationsByState.get( i );
                    ArrayList dstActionArray = (ArrayList) animationsByState.get( i );
                    // Only states left empty here are filled, with copies that each have their own
                    // axis.
                    if (dstActionArray.isEmpty() && !srcActionArray.isEmpty()) {
                        Iterator it = srcActionArray.iterator();
                        for (;it.hasNext();) {
                            dstActionArray.add( ((PoiAnimation) it.next()).copy() );
                        }
                    }
                }
            }
        }
    }

    public static AnimationController parse(JSONObject anims) throws JSONException {
        AnimationController controller = new AnimationController();
        if (anims != null) {
            // parseList returns null for an absent event, which addAnimations ignores.
            controller.addAnimations( AnimationParser.parseList( anims, "onCreate" ), 0 );
            controller.addAnimations( AnimationParser.parseList( anims, "onUpdate" ), 1 );
            controller.addAnimations( AnimationParser.parseList( anims, "onClick" ), 4 );
            controller.addAnimations( AnimationParser.parseList( anims, "onFocus" ), 3 );
            controller.addAnimations( AnimationParser.parseList( anims, "onDelete" ), 2 );
        }
        return controller;
    }
}
