/*
 * A final class whose package-private constructor accepts a renderer and a page.
 */
package belsarix.render;

import org.apache.pdfbox.pdmodel.PDPage;

public final class PageState {

    PageState(PageImageRenderer renderer, PDPage page) {
    }
}
