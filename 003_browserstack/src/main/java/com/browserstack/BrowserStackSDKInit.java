package com.browserstack;

public class BrowserStackSDKInit {

    /**
     * Entry point that the BrowserStackSDKRunner JavaExec task launches.
     */
    public static void main(String[] args) {
        System.out.println("This is the BrowserStack SDK Plugin Task");
    }
}
