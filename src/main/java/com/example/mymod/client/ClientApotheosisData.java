package com.example.mymod.client;

/**
 * 클라이언트 측에서 아포테오시스 상태를 저장하는 클래스
 */
public class ClientApotheosisData {
    // 1차 아포테오시스 상태 (0: 없음)
    private static int firstApotheosisType = 0;

    public static int getFirstApotheosisType() {
        return firstApotheosisType;
    }

    public static void setFirstApotheosisType(int type) {
        firstApotheosisType = type;
    }

    public static void reset() {
        firstApotheosisType = 0;
    }
}
