// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me;

public enum ImageDataType {
    kImageDataTypePNG
}
