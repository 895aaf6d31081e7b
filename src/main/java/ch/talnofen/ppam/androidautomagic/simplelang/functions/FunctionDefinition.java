/*
 * Parses a signature string such as "String concat(String a, String b)" into a return type, a
 * name, parameter types and parameter names, and keeps them with the help texts, a Visibility and
 * a PickerDialog.PickerCallback. The constructor tokenizes the signature and then calls
 * buildSignature, which derives the display text and a PickerDialog built from the call text and a
 * selection range. Neither is recomputed later. The HTML help texts are turned into Spanned only
 * on first request and then cached. getReturnClass maps the return type name to a Java class
 * through the static typeClasses table.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.graphics.Bitmap;
import android.text.Spanned;

import ch.talnofen.ppam.androidautomagic.util.HtmlCompat;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class FunctionDefinition {
    /**
     * Maps type names used in signatures to classes. "Date" maps to Long, so date results are
     * looked up as Long values. Names missing from the table get Object.class in getReturnClass.
     */
    private static HashMap<String, Class<?>> typeClasses = new HashMap<>();

    static {
        typeClasses.put("Object", Object.class); //$NON-NLS-1$
        typeClasses.put("Number", Number.class); //$NON-NLS-1$
        typeClasses.put("Date", Long.class); //$NON-NLS-1$
        typeClasses.put("Boolean", Boolean.class); //$NON-NLS-1$
        typeClasses.put("String", String.class); //$NON-NLS-1$
        typeClasses.put("List", List.class); //$NON-NLS-1$
        typeClasses.put("Map", Map.class); //$NON-NLS-1$
        typeClasses.put("Bitmap", Bitmap.class); //$NON-NLS-1$
    }

    /**
     * In the shown code only HIDDEN is tested: UnknownFunctionChecker leaves HIDDEN functions out
     * of its suggestions.
     */
    public enum Visibility {
        OFFICIAL,
        OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
        UNOFFICIAL,
        HIDDEN
    }

    private Visibility owner;
    private final String shortDescription;
    private final String description;
    private final String example;
    private final String remarks;

    private PickerDialog.PickerCallback position;
    private String name;
    private String returnType;
    private ArrayList<String> parameterTypes;
    private ArrayList<String> parameterNames;
    private boolean variadic;
    private String signature;
    private Spanned shortHelpSpanned;
    private Spanned descriptionSpanned;
    private PickerDialog signatureHighlight;
    private String signatureText;

    /**
     * Leaves example and remarks null. Note that the longer constructor takes example before
     * description.
     */
    public FunctionDefinition(Visibility owner, String signature, String shortDescription, String description, PickerDialog.PickerCallback position) {
        this(owner, signature, shortDescription, null, description, null, position);
    }

    public FunctionDefinition(Visibility owner, String signature, String shortDescription, String example, String description, String remarks,
                              PickerDialog.PickerCallback position) {
        this.owner = owner;
        this.signature = signature;
        this.shortDescription = shortDescription;
        this.description = description;
        this.example = example;
        this.remarks = remarks;
        this.position = position;
        parameterTypes = new ArrayList<>();
        parameterNames = new ArrayList<>();
        variadic = false;
        // Spaces, parentheses and commas all split the text. "String concat(String a, String b)"
        // yields String, concat, String, a, String, b, so token 0 is the return type and token 1
        // is the name.
        StringTokenizer tokenizer = new StringTokenizer(signature, " (),"); //$NON-NLS-1$
        int token = 0;
        while (tokenizer.hasMoreTokens()) {
            String tokenString = tokenizer.nextToken();
            if (token == 0) {
                returnType = tokenString;
            } else if (token == 1) {
                name = tokenString;
            } else if (token > 1) {
                // From token 2 on, even positions hold types and odd positions hold names. In
                // "Object f(Object a, ...)" the "..." lands at position 4 and only sets variadic,
                // adding no type.
                if (token % 2 == 0) {
                    if (!"...".equals(tokenString)) {
                        parameterTypes.add(tokenString);
                    } else {
                        variadic = true;
                    }
                } else {
                    parameterNames.add(tokenString);
                }
            }
            token++;
        }
        // Must run after the loop, since it reads name and both parameter lists.
        buildSignature();
    }

    public Visibility getOwner() {
        return owner;
    }

    private void buildSignature() {
        StringBuilder signatureBuilder = new StringBuilder(50);
        signatureBuilder.append(name);
        signatureBuilder.append('(');
        int selStart = signatureBuilder.length();
        int selEnd = signatureBuilder.length();
        // Indexes parameterNames by the type index, so every type needs a following name, or get
        // throws IndexOutOfBoundsException. For "concat(a, b)", selStart is 7 and selEnd is 8,
        // covering the first name.
        for (int t = 0; t < parameterTypes.size(); t++) {
            signatureBuilder.append(parameterNames.get(t));
            if (t == 0) {
                selEnd = signatureBuilder.length();
            }
            if (t < parameterTypes.size() - 1) {
                signatureBuilder.append(", "); //$NON-NLS-1$
            }
        }
        // Only signatureText shows the trailing "...". The highlighted call text ends with just
        // ")".
        if (variadic) {
            signatureText = signatureBuilder.toString() + ", ...)"; //$NON-NLS-1$
        } else {
            signatureText = signatureBuilder.toString() + ")"; //$NON-NLS-1$
        }
        signatureBuilder.append(')');
        // With no parameters the selection collapses to just after ")". For "now()" this gives 5
        // and 5.
        if (parameterTypes.isEmpty()) {
            selEnd = selStart = signatureBuilder.length();
        }

        signatureHighlight = new PickerDialog(signatureBuilder.toString(), selStart, selEnd);
    }

    public Class<?> getReturnClass() {
        // Passes Object.class as the fallback for a return type name not in typeClasses.
        return Preconditions.firstNonNull(typeClasses.get(returnType), Object.class);
    }

    public String getSignatureText() {
        return signatureText;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public Spanned getShortHelp() {
        if (shortHelpSpanned == null) {
            // Converted once and cached. <code> is shown as bold, and shortDescription must be
            // non-null.
            shortHelpSpanned = HtmlCompat.fromHtml(shortDescription.replace("<code>", "<b>").replace("</code>", "</b>"));
        }
        return shortHelpSpanned;
    }

    public String getDescription() {
        return description;
    }

    public Spanned getDescriptionSpanned() {
        if (descriptionSpanned == null) {
            // Same lazy conversion as getShortHelp. description must be non-null.
            descriptionSpanned = HtmlCompat.fromHtml(description.replace("<code>", "<b>").replace("</code>", "</b>"));
        }
        return descriptionSpanned;
    }

    public PickerDialog getSignatureHighlight() {
        return signatureHighlight;
    }

    public PickerDialog.PickerCallback getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }
}
