/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.utils;

import java.io.IOException;
import java.net.URL;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.tags.SelectTag;
import org.htmlparser.tags.TextareaTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.Translate;

import com.calnobex.commons.io.pagereader.api.post.MethodParameters;
import com.calnobex.commons.util.UnicodeURL;

/** Helpers over htmlparser. */
public class HtmlParserTagUtils {

    private HtmlParserTagUtils() {
    }

    /** @return the children of the node (all its descendants when recursive) that the filter accepts */
    public static NodeList extract(Node node, NodeFilter filter, boolean recursive) {
        NodeList children = node == null ? null : node.getChildren();
        return children == null ? new NodeList() : children.extractAllNodesThatMatch(filter, recursive);
    }

    /** @return the first node below the node that the filter accepts, or null */
    public static Node extractFirst(Node node, NodeFilter filter, boolean recursive) {
        return first(extract(node, filter, recursive));
    }

    public static Node extractFirst(Node node, Class<? extends Node> nodeClass, boolean recursive) {
        return extractFirst(node, new NodeClassFilter(nodeClass), recursive);
    }

    public static Node extractFirst(Node node, Class<? extends Node> nodeClass, NodeFilter filter, boolean recursive) {
        return extractFirst(node, new AndFilter(new NodeClassFilter(nodeClass), filter), recursive);
    }

    /** @return the first node of the list (or below it, when recursive) that the filter accepts, or null */
    public static Node extractFirst(NodeList nodes, NodeFilter filter, boolean recursive) {
        return nodes == null ? null : first(nodes.extractAllNodesThatMatch(filter, recursive));
    }

    public static Node extractFirst(NodeList nodes, Class<? extends Node> nodeClass, NodeFilter filter,
            boolean recursive) {
        return extractFirst(nodes, new AndFilter(new NodeClassFilter(nodeClass), filter), recursive);
    }

    /** @return the value of the selected option of the named select of the page, or null */
    public static String getSelectValue(String html, String selectName) {
        try {
            NodeList selects = Parser.createParser(html, null).extractAllNodesThatMatch(
                    new AndFilter(new NodeClassFilter(SelectTag.class), node -> selectName.equals(((Tag) node).getAttribute("name"))));
            if (selects.size() == 0) {
                return null;
            }
            for (OptionTag option : ((SelectTag) selects.elementAt(0)).getOptionTags()) {
                if (option.getAttributeEx("selected") != null) {
                    return option.getValue() != null ? option.getValue() : option.getOptionText().trim();
                }
            }
            return null;
        } catch (ParserException e) {
            return null;
        }
    }

    /** @return the form of the page whose name or id is formName, or null when there is none */
    public static LinkInfo createLinkInfo(String baseUrl, String html, String formName) throws IOException {
        return createLinkInfo(baseUrl, html,
                node -> formName.equals(((Tag) node).getAttribute("name")) || formName.equals(((Tag) node).getAttribute("id")));
    }

    /**
     * @return the first form of the page that the filter accepts: its action resolved against baseUrl and its
     * fields; null when there is none
     */
    public static LinkInfo createLinkInfo(String baseUrl, String html, NodeFilter formFilter) throws IOException {
        NodeList forms;
        try {
            forms = Parser.createParser(html, null).extractAllNodesThatMatch(
                    new AndFilter(new NodeClassFilter(FormTag.class), formFilter));
        } catch (ParserException e) {
            throw new IOException(e);
        }
        if (forms.size() == 0) {
            return null;
        }
        FormTag form = (FormTag) forms.elementAt(0);
        String action = form.getAttribute("action");
        UnicodeURL url = new UnicodeURL(new URL(new URL(baseUrl), action == null ? "" : Translate.decode(action)));
        MethodParameters parameters = new MethodParameters();
        NodeList inputs = form.getFormInputs();
        for (int i = 0; i < inputs.size(); i++) {
            Tag input = (Tag) inputs.elementAt(i);
            String name = input.getAttribute("name");
            String type = input.getAttribute("type");
            boolean unchecked = ("checkbox".equalsIgnoreCase(type) || "radio".equalsIgnoreCase(type))
                    && input.getAttributeEx("checked") == null;
            if (name != null && !unchecked) {
                String value = input.getAttribute("value");
                parameters.add(Translate.decode(name), value == null ? "" : Translate.decode(value));
            }
        }
        NodeList textareas = form.getFormTextareas();
        for (int i = 0; i < textareas.size(); i++) {
            TextareaTag textarea = (TextareaTag) textareas.elementAt(i);
            if (textarea.getAttribute("name") != null) {
                parameters.add(Translate.decode(textarea.getAttribute("name")), Translate.decode(textarea.getValue()));
            }
        }
        return new LinkInfo(url, parameters);
    }

    private static Node first(NodeList nodes) {
        return nodes.size() == 0 ? null : nodes.elementAt(0);
    }

    /** A form of a page: its absolute action URL and its fields. */
    public static class LinkInfo {

        private final UnicodeURL url;
        private final MethodParameters parameters;

        public LinkInfo(UnicodeURL url, MethodParameters parameters) {
            this.url = url;
            this.parameters = parameters;
        }

        public UnicodeURL getUrl() {
            return url;
        }

        public MethodParameters getParameters() {
            return parameters;
        }
    }

    /** A filter of the nodes of one class, with a test of its own. */
    public abstract static class NodeFilterImpl<T extends Node> implements NodeFilter {

        private final Class<T> nodeClass;

        public NodeFilterImpl(Class<T> nodeClass) {
            this.nodeClass = nodeClass;
        }

        @Override
        public boolean accept(Node node) {
            return nodeClass.isInstance(node) && acceptNode(nodeClass.cast(node));
        }

        public abstract boolean acceptNode(T node);
    }
}
