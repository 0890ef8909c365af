// Stand-in for the RichLinkPreview library's callback (io.github.ponnamkarthik:richlinkpreview),
// which Maven Central does not serve; see RichPreview.
package io.github.ponnamkarthik.richlinkpreview;

public interface ResponseListener {
    void onData(MetaData metaData);

    void onError(Exception e);
}
