package com.quarador.android.facelogin;

public class FaceLogin {
}
