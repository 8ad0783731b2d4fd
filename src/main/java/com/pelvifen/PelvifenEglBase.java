package com.pelvifen;

import org.webrtc.EglBase;

public class PelvifenEglBase {

    private static PelvifenEglBase instance = null;
    private PelvifenEglBase(){}
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PelvifenEglBase getInstance(){
        if(instance == null) instance = new PelvifenEglBase();
        return instance;
    }

    public void create(){
        // The null check makes repeated create() calls reuse one EGL context.
        if(egl_==null) egl_ = EglBase.create();
    }
    public void release(){
        // The field is cleared after release, so a later create() builds a new context.
        if(egl_!=null) egl_.release();
        egl_ = null;
    }
    public EglBase.Context getContext(){
        // Throws NullPointerException if create() has not been called yet.
        return egl_.getEglBaseContext();
    }

    private EglBase egl_;
}
