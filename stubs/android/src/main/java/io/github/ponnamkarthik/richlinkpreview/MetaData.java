// Stand-in for the RichLinkPreview library's page metadata (io.github.ponnamkarthik:richlinkpreview),
// which Maven Central does not serve; see RichPreview. Missing values are empty strings.
package io.github.ponnamkarthik.richlinkpreview;

public class MetaData {
    private final String title;
    private final String description;
    private final String imageurl;

    MetaData(String title, String description, String imageurl) {
        this.title = title;
        this.description = description;
        this.imageurl = imageurl;
    }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getImageurl() { return imageurl; }
}
