/*
 * Advances per-layer animation state for an EmojiAnimation by elapsed milliseconds and reports
 * whether anything drawable changed. setSource sizes an AnimationState array to the source's
 * layers, clears it with reset and runs restartAt(0), so each state holds its first frame's
 * values. update then calls updateStates, which gives the same frame time to every layer's
 * updateFrame unless playback is paused. updateFrame either steps a simple single-strip animation
 * at a fixed rate or walks a layer's frame sequence with loops and ping-pong, blending transforms,
 * color and texture bounds from the previous element to the current one. Results stay in each
 * state's fields, and the last* copies are used to detect change.
 */
package com.zennetro.moodthememanager.Utils;

import android.graphics.RectF;
import android.util.Log;

//Plays back an EmojiAnimation, keeping one animation state per layer.
public class EmojiAnimator
{
    /**
     * updateFrame switches among eLoop_Normal and the two ping-pong modes; Backward walks the
     * sequence down toward loopStart, and Forward resumes walking up after the turn.
     */
    public enum LoopMode
    {
        eNormal,
        eLoop_Normal,
        eLoopPingPong_Backward,
        eLoopPingPong_Forward
    }

    // Remaining repeat count of a loop element in the sequence
    public class FrameSlot
    {
        /**
         * A value of -1 means no count is in progress. Reaching a loop element loads loopTimes and
         * each pass decrements it; the pass that takes it below zero ends the loop and leaves -1,
         * so the next visit reloads it.
         */
        public int remainingLoops;
        public FrameSlot()
        {
            this.remainingLoops = -1;
        }
    }

    /**
     * Holds the playback position and blended render values for one layer; after updateFrame, the
     * public fields are what the layer should be drawn with.
     */
    public class AnimationState
    {
        /** returns frame read index */
        public int getFrameIndex(){return frameIndex;}

        private int  frameIndex          = 0; //!< Actual Rendering Frame Index
        /**
         * Like the other last* fields, keeps the value from the last reported change so
         * updateFrame can tell whether the new value differs.
         */
        private int  lastFrameIndex = 0;

        public int sequenceIndex = 0;  //!< Index of the Sequence element
        public int prevSequenceIndex = -1; //!< previous state
        public int loopStart      = 0;  //!< Loop Start Sequence Index (only used for loops and ping-pong transitions).
        public LoopMode loopMode       = LoopMode.eLoop_Normal;
        /**
         * updateFrame subtracts the duration of each finished element, so the remainder is the
         * time spent in the current element and drives the blend fraction.
         */
        public int elapsed        = 0;  //!< Elapsed Frame Time in Milliseconds
        public int loopElapsed    = 0; //!< Elapsed Sequence Time

        public float scaleX        = 1.0f;
        public float scaleY         = 1.0f;
        public float alpha          = 1.0f;
        public float previousAlpha     = 1.0f;
        public boolean crossFade = false;
        public float angle          = 0.0f;
        public float translateX = 0.0f;
        public float translateY = 0.0f;
        public float pivotX = 0.5f;
        public float pivotY = 0.5f;
        public float colorR = 1.0f, colorG = 1.0f, colorB = 1.0f; //!< Sequence Color
        public float lastColorR = -1.0f, lastColorG = -1.0f, lastColorB = -1.0f;
        private float lastScaleX = -1.0f, lastScaleY = -1.0f;
        private float lastAlpha = -1;
        private float lastAngle = -1;

        private float lastTranslateX = -1, lastTranslateY = -1;
        private float lastPivotX = -1, lastPivotY = -1;

        public RectF currentBounds, lastBounds; //!< Used when restricting image sampling to a subset of the texture


        /**
         * Holds one counter per sequence element, indexed like layer.frames, and is allocated on
         * demand in updateFrame.
         */
        private FrameSlot[] loopCounters = null;

        /**
         * Set once a non-looping animation reaches its end; updateFrame then returns false at once
         * until resetState clears it.
         */
        private boolean finished = false;

        //! renderer-related
        public boolean hidden = false;
        public boolean flipHorizontal = false;
        public boolean flipVertical = false;
        public boolean interpolateBounds = false;
        public int displayType = 0;
        public boolean antiAlias = false;

        private boolean lastHidden = false;
        private boolean lastFlipHorizontal = false;
        private boolean lastFlipVertical = false;

        public AnimationState()
        {
            resetState();
        }
        public void resetState()
        {
            frameIndex = 0;
            // The -1 sentinels here and below differ from the defaults set alongside them, so the
            // first updateFrame after a reset reports a change for most channels.
            lastFrameIndex = -1;

            sequenceIndex = 0;
            prevSequenceIndex = -1;
            loopStart = 0;
            loopMode = LoopMode.eLoop_Normal;
            elapsed = 0;
            crossFade = false;
            loopElapsed = 0;
            scaleX = 1.0f;
            scaleY = 1.0f;
            alpha = 1.0f;
            previousAlpha = 1.0f;
            angle = 0;
            translateX = 0;
            translateY = 0;
            pivotX = 0.5f;
            pivotY = 0.5f;
            colorR = 1.0f;
            colorG = 1.0f;
            colorB = 1.0f;
            lastColorR = -1;
            lastColorG = -1;
            lastColorB = -1;
            lastScaleX = -1;
            lastScaleY = -1;
            lastAlpha = -1;
            lastAngle = -1;
            lastTranslateX = -1;
            lastTranslateY = -1;
            lastPivotX = -1;
            lastPivotY = -1;
            loopCounters = null;
            finished = false;
            hidden = false;
            flipHorizontal = false;
            flipVertical = false;
            interpolateBounds = false;
            lastHidden = false;
            lastFlipHorizontal = false;
            lastFlipVertical = false;
            // Both bounds start as the full texture; lastBounds gets its own RectF because
            // updateFrame copies into it with set rather than sharing currentBounds.
            currentBounds = new RectF(0,0,1,1);
            lastBounds = new RectF(0,0,1,1);
        }
        /**
         * Rewinds only the sequence position and the loop counters; finished, the loop mode,
         * loopStart and the blended values stay as they are, and resetState is what clears those.
         */
        public void resetLoopState()
        {
            sequenceIndex = 0;
            frameIndex = 0;
            elapsed = 0;
            loopElapsed = 0;
            if(loopCounters != null)
            {
                for(int i = 0; i < loopCounters.length; ++i)
                    loopCounters[i].remainingLoops = -1;
            }
        }
        //interpolate between two values
        float interpolate(float start, float end, float fractional)
        {
            // Linear blend: a start of 2, an end of 6 and a fraction of 0.25 give 3.
            return start + (end - start) * fractional;
        }


        //! UpdateFrame
        /** @param frameTime (in ms), @return true if anything visible changed.
         */
        public boolean updateFrame(EmojiAnimation.AnimationData data, int layerNum, int frameTime, boolean force)
        {
            try
            {

                boolean result = false;

                // A finished state keeps its final values and reports no change.
                if(finished)
                    return result;

                elapsed += frameTime;
                loopElapsed += frameTime;

                if (data.simple)
                {
                    // Integer division: a 1000 ms cycle over 8 frames gives 125 ms per frame, so a
                    // 300 ms update advances two frames and keeps 50 ms in elapsed.
                    int timePerFrame = data.cycleDurationMs / data.gfxSlots[0].frameCount;

                    while(!finished && elapsed >= timePerFrame)
                    {
                        elapsed -= timePerFrame;
                        frameIndex++;
                        // Past the last frame, a looping animation wraps to frame 0; otherwise it
                        // is pinned on the last frame with elapsed equal to a full frame time, and
                        // finished stops the while loop.
                        if(frameIndex >= data.gfxSlots[0].frameCount)
                        {
                            frameIndex = 0;
                            loopElapsed = 0;

                            if(!data.loop)
                            {
                                frameIndex = data.gfxSlots[0].frameCount - 1;
                                elapsed = timePerFrame;
                                finished = true;
                            }
                        }
                        result = true;
                    }
                }
                else
                {

                    EmojiAnimation.AnimationLayer layer = data.layers[layerNum];
                    //! make sure we have an animation
                    if(layer.frames.length > 0)
                    {
                        //time to create frameslots for loop counting
                        if (loopCounters == null || loopCounters.length < layer.frames.length)
                        {
                            loopCounters = new FrameSlot[layer.frames.length];
                            for (int i = 0; i < loopCounters.length; ++i)
                                loopCounters[i] = new FrameSlot();

                        }

                        if (sequenceIndex >= layer.frames.length)
                            resetLoopState(); //!< if something bizarre happens, reset the sequence

                        // One call can consume several sequence elements when frameTime is longer
                        // than their durations; elapsed keeps the time left over in the element
                        // that ends up current.
                        while (!finished && elapsed >= layer.frames[sequenceIndex].durationMs) //!< time to forward a frame :)
                        {
                            int currentDuration = layer.frames[sequenceIndex].durationMs;
                            elapsed -= currentDuration; //skip it
                            prevSequenceIndex = sequenceIndex;

                            boolean dontSequenceNext = false;
                            if (layer.frames[sequenceIndex].loopDelta > 0) //This sequence element is a loop
                            {
                                //push loop
                                loopStart = Math.max(0, sequenceIndex - layer.frames[sequenceIndex].loopDelta);

                                //generate counter only if not currently looping
                                if (loopMode != LoopMode.eLoopPingPong_Backward) {
                                    if (loopCounters[sequenceIndex].remainingLoops == -1)
                                        loopCounters[sequenceIndex].remainingLoops = layer.frames[sequenceIndex].loopTimes;

                                    //choose the loop mode
                                    if (layer.frames[sequenceIndex].loopPingPong)
                                        loopMode = LoopMode.eLoopPingPong_Backward;
                                    else
                                        loopMode = LoopMode.eLoop_Normal;

                                    // Example: element 3 with loopDelta 2 and loopTimes 2 sets
                                    // loopStart to 1. The counter drops from 2 to 1 and from 1 to
                                    // 0, jumping back each time, and then from 0 to -1, which ends
                                    // the loop. Elements 1 to 3 therefore play three times before
                                    // play moves on to element 4.
                                    if ((--loopCounters[sequenceIndex].remainingLoops) >= 0) {
                                        // Ping-pong mode skips the jump; the step below then uses
                                        // an offset of -1 and walks back from the loop element.
                                        if (loopMode == LoopMode.eLoop_Normal) {
                                            sequenceIndex = loopStart; //go back
                                            dontSequenceNext = true;
                                        }
                                    } else //done looping
                                        loopMode = LoopMode.eLoop_Normal;
                                }

                            }

                            //must continue sequencing
                            if (!dontSequenceNext) {
                                int offset = 1;
                                if (loopMode == LoopMode.eLoopPingPong_Backward)
                                    offset = -1;

                                sequenceIndex = sequenceIndex + offset; //go forward or back

                                // Once a backward walk steps below loopStart, or below 0, play
                                // turns at loopStart and continues upward from loopStart + 1 in
                                // Forward mode. With loopStart 1, the loop element at 3 and no
                                // other loop elements between them, the order is 3, 2, 1, 2, 3.
                                if (((loopMode == LoopMode.eLoopPingPong_Backward) && (sequenceIndex < loopStart)) || (sequenceIndex < 0)) //loop again and continue forwards
                                {
                                    sequenceIndex = loopStart + 1;
                                    prevSequenceIndex = loopStart; //set the prev sequence to the loop start
                                    loopMode = LoopMode.eLoopPingPong_Forward;
                                } else if (sequenceIndex >= layer.frames.length) //time to loop
                                {
                                    //rewind to the beginning
                                    if (data.loop)
                                    {
                                        // Wrapping to 0 leaves prevSequenceIndex on the last
                                        // element, so the first element blends from the last one.
                                        sequenceIndex = 0;
                                        loopElapsed = 0;
                                    }
                                    else //no loop, stay here
                                    {
                                        // Non-looping data stops on the final element with elapsed
                                        // equal to that element's duration, which makes the blend
                                        // fraction exactly 1.
                                        sequenceIndex = layer.frames.length - 1;
                                        finished = true;
                                        elapsed = currentDuration;
                                    }
                                }
                            }
                        }

                        EmojiAnimation.AnimationFrame lastState, currentState;

                        // prevSequenceIndex is -1 only until the first element completes after
                        // resetState; until then the last element acts as the blend start, the
                        // same start a wrap from the end would use.
                        if (prevSequenceIndex >= 0)
                            lastState = layer.frames[prevSequenceIndex];
                        else
                            lastState = layer.frames[layer.frames.length-1];

                        currentState = layer.frames[sequenceIndex];

                        //smoothly interpolate between the various states
                        this.frameIndex = currentState.strip;

                        this.crossFade = currentState.fadeGfx;

                        this.hidden = currentState.blank;
                        this.flipHorizontal = currentState.flipH;
                        this.flipVertical = currentState.flipV;
                        this.interpolateBounds = currentState.iUV;

                        if (!interpolateBounds)
                            this.currentBounds.set(currentState.uv);

                        this.antiAlias = currentState.antiAlias;
                        this.displayType = currentState.dispType;

                        // The fraction rises from 0 at frame start toward 1: 150 ms into a 300 ms
                        // frame gives 0.5. Each channel's interpolate() reshapes it first.
                        float interpolation = (float)(this.elapsed) / (float)(currentState.durationMs);

                        // The start angle is read here but blended only after alpha, and rotation
                        // is not gated by any constant flag, so the angle is blended on every
                        // update.
                        float startAngle = lastState.rotation.getValue();

                        //! only interpolate color if it isn't set to constant
                        if ((layer.flagsOpt & EmojiAnimation.AnimationLayer.FLAG_CONSTANT_COLOR) == 0)
                        {
                            // With FLAG_CONSTANT_COLOR set, color keeps its previous values and never
                            // counts as changed. The other FLAG_ bits work the same way.
                            float x0 = lastState.colorR.getValue();
                            float y0 = lastState.colorG.getValue();
                            float z0 = lastState.colorB.getValue();

                            float x = currentState.colorR.getValue();
                            float y = currentState.colorG.getValue();
                            float z = currentState.colorB.getValue();

                            float xx = currentState.colorR.interpolate(interpolation);
                            float yy = currentState.colorG.interpolate(interpolation);
                            float zz = currentState.colorB.interpolate(interpolation);

                            // The blend runs from the previous element's value to this element's
                            // value, so an element stores only its target and not its start.
                            this.colorR = interpolate(x0, x, xx);
                            this.colorG = interpolate(y0, y, yy);
                            this.colorB = interpolate(z0, z, zz);

                            // Exact float comparison: any difference, however small, marks the
                            // layer dirty and records the new color.
                            if((lastColorR != colorR) || (lastColorG != colorG) || (lastColorB != colorB))
                            {
                                result = true;
                                lastColorR = colorR;
                                lastColorG = colorG;
                                lastColorB = colorB;
                            }
                        }

                        //! only interpolate scale if it isn't set to constant
                        if ((layer.flagsOpt & EmojiAnimation.AnimationLayer.FLAG_CONSTANT_SCALE) == 0)
                        {
                            float x0 = lastState.scaleX.getValue();
                            float y0 = lastState.scaleY.getValue();

                            float x = currentState.scaleX.getValue();
                            float y = currentState.scaleY.getValue();

                            float xx = currentState.scaleX.interpolate(interpolation);
                            float yy = currentState.scaleY.interpolate(interpolation);

                            this.scaleX = interpolate(x0,x,xx);
                            this.scaleY = interpolate(y0,y,yy);

                            if((lastScaleX != scaleX) || (lastScaleY != scaleY))
                            {
                                result = true;
                                lastScaleX = scaleX;
                                lastScaleY = scaleY;
                            }
                        }

                        //! only interpolate alpha if it isn't set to constant
                        if ((layer.flagsOpt & EmojiAnimation.AnimationLayer.FLAG_CONSTANT_ALPHA) == 0)
                        {
                            float startAlpha = lastState.alpha.getValue();

                            float endAlpha = currentState.alpha.getValue();

                            float alphaFraction = currentState.alpha.interpolate(interpolation);
                            // When cross-fading, previousAlpha moves from the previous alpha to
                            // 0 while alpha moves from 0 to the target. Both use the same eased
                            // fraction.
                            if (crossFade)
                            {
                                // With a start alpha of 1, an end alpha of 0.8 and an eased
                                // fraction of 0.25, previousAlpha is 0.75 and alpha is 0.2. Only
                                // alpha is compared below, so a change in previousAlpha alone does
                                // not mark the layer dirty.
                                this.previousAlpha = interpolate(startAlpha, 0, alphaFraction);
                                this.alpha = interpolate(0, endAlpha, alphaFraction);
                            }
                            else this.alpha = interpolate(startAlpha, endAlpha, alphaFraction);

                            if(lastAlpha != alpha)
                            {
                                result = true;
                                lastAlpha = alpha;
                            }
                        }

                        float endAngle = currentState.rotation.getValue();
                        float angleFraction = currentState.rotation.interpolate(interpolation);
                        // The angle is not compared here; the combined check at the end compares
                        // it, after the layer tag may have replaced it.
                        this.angle = interpolate(startAngle, endAngle, angleFraction);

                        //! only interpolate translation if it isn't set to constant
                        if ((layer.flagsOpt & EmojiAnimation.AnimationLayer.FLAG_CONSTANT_TRANSLATE) == 0)
                        {
                            float x0 = lastState.translateX.getValue();
                            float y0 = lastState.translateY.getValue();

                            float x = currentState.translateX.getValue();
                            float y = currentState.translateY.getValue();

                            float xx = currentState.translateX.interpolate(interpolation);
                            float yy = currentState.translateY.interpolate(interpolation);

                            this.translateX = interpolate(x0,x,xx);
                            this.translateY = interpolate(y0,y,yy);

                            if((lastTranslateX != translateX) || (lastTranslateY != translateY))
                            {
                                result = true;
                                lastTranslateX = translateX;
                                lastTranslateY = translateY;
                            }
                        }

                        //! only interpolate pivot if it isn't set to constant
                        if ((layer.flagsOpt & EmojiAnimation.AnimationLayer.FLAG_CONSTANT_PIVOT) == 0)
                        {
                            // The pivot blends between the elements' hotSpot values; pivotX and
                            // pivotY start at 0.5 after a reset.
                            float x0 = lastState.hotSpotX.getValue();
                            float y0 = lastState.hotSpotY.getValue();

                            float x = currentState.hotSpotX.getValue();
                            float y = currentState.hotSpotY.getValue();

                            float xx = currentState.hotSpotX.interpolate(interpolation);
                            float yy = currentState.hotSpotY.interpolate(interpolation);

                            this.pivotX = interpolate(x0,x,xx);
                            this.pivotY = interpolate(y0,y,yy);

                            if((lastPivotX != pivotX) || (lastPivotY != pivotY))
                            {
                                result = true;
                                lastPivotX = pivotX;
                                lastPivotY = pivotY;
                            }
                        }

                        //! interpolate a custom texture bounding box
                        if (interpolateBounds)
                        {
                            // Bounds use the raw linear fraction, not a reshaped one, so the
                            // texture bounds move at a constant rate across the element.
                            this.currentBounds.left = interpolate(lastState.uv.left, currentState.uv.left, interpolation);
                            this.currentBounds.top = interpolate(lastState.uv.top, currentState.uv.top, interpolation);
                            this.currentBounds.right = interpolate(lastState.uv.right, currentState.uv.right, interpolation);
                            this.currentBounds.bottom = interpolate(lastState.uv.bottom, currentState.uv.bottom, interpolation);
                        }

                        if(layer.tag != null)
                        {
                            switch(layer.tag)
                            {
                                //! geo angle tag: compass
                                case "geoAngle":
                                {
                                        // A layer tagged geoAngle ignores its rotation keys: the
                                        // compass azimuth from DeviceSensors replaces the blended
                                        // angle on every update.
                                        angle = DeviceSensors.getAzimuthDegrees();
                                        break;
                                }
                            }
                        }

                        // Frame index, angle, hidden flag, flips and bounds share one comparison, so any
                        // change among them marks the layer dirty.
                        if(lastFrameIndex != frameIndex || lastAngle != angle || hidden != lastHidden
                                || flipHorizontal != lastFlipHorizontal || flipVertical != lastFlipVertical || !lastBounds.equals(currentBounds))
                        {
                            result = true;
                            lastFrameIndex = frameIndex;
                            lastAngle = angle;
                            lastHidden = hidden;
                            lastFlipHorizontal = flipHorizontal;
                            lastFlipVertical = flipVertical;
                            lastBounds.set(currentBounds);
                        }
                    }
                    else
                    {
                        // A layer with no frames shows frame 0 and reports no change.
                        frameIndex = 0;
                    }
                }
                return result;

            }//end try
            catch (Exception excep)
            {
                // The message falls back to toString and then to a fixed text, so the log line is
                // never empty; returning true makes the caller treat the update as a visible
                // change.
                String errToShow = excep.getMessage();
                if(errToShow == null || errToShow.length()==0)
                    errToShow = excep.toString();
                if(errToShow == null || errToShow.length()==0)
                    errToShow = "EmojiUpdate: Null Exception??";

                Log.e("EmojUpdateiError", errToShow);
                return true;
            }
        }

    }


    //! pointer to the animation describing the file
    EmojiAnimation.AnimationData source = null;

    /**
     * Holds one state per source layer, or one state when the source has no layer array;
     * updateFrame receives the array index as its layer number.
     */
    AnimationState[] states;

    /**
     * While true, update does nothing unless its force argument is set; restartAt runs regardless
     * of it.
     */
    private boolean paused = false;

    //! Create an animator for the given animation data
    public EmojiAnimator(EmojiAnimation.AnimationData source)
    {
        setSource(source);
    }

    /**
     * Replacing the source discards all earlier states, so playback starts again from the first
     * element; the closing restartAt(0) runs one 0 ms update so each state holds its first values.
     */
    public void setSource(EmojiAnimation.AnimationData source)
    {
        this.source = source;

        if(this.source != null && this.source.layers != null)
            states = new AnimationState[this.source.layers.length];
        else
            states = new AnimationState[1];

        for(int i = 0; i < states.length; ++i)
            states[i] = new AnimationState();

        reset();
        restartAt(0);
    }

    //! Reset all state machines to their original states.
    public void reset()
    {
        for(int i = 0; i < this.states.length; ++i)
            this.states[i].resetState();
        // reset also unpauses playback, which restartAt does not.
        paused = false;
    }

    public void restartAt(int index) //!< rewind all layers and run one update with the given time
    {
        for(int i = 0; i < this.states.length; ++i)
            this.states[i].resetLoopState();
        // The index is added to elapsed as time after the rewind, so restartAt(500) starts each
        // layer 500 ms in; passing true as force lets this run while paused.
        this.updateStates(index, true, false); //initial update cycle
        //dont touch paused

    }
    public boolean update(int frameTime,boolean force) //update all layers and return dirty flag
    {
        // The caller's force becomes override: it bypasses the pause, while updateFrame receives
        // false as its force argument.
        return this.updateStates(frameTime, false, force);
    }

    public boolean updateStates(int ms, boolean force, boolean override)
    {
        int state = 0;
        if(source == null)
            return false;
        if ((states == null))
            return false;
        if ((!paused) || force ||override) //no update if paused
        {
            // Bitwise OR on each result makes every layer advance on every call; a short-circuit
            // OR would skip the layers after the first dirty one.
            for (int i = 0; i < states.length; ++i)
                state |= (states[i].updateFrame(source, i, ms,force) ? 1 : 0);
        }
        // The low bit is set when any layer reported a change.
        return (state & 1) != 0;
    }

    public void setPaused(boolean paused)
    {this.paused = paused;}


}
