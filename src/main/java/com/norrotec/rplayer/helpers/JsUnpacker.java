/*
 * Expands a packed script. A regex pulls four values from the packed call's arguments: the
 * payload, a radix, a token count and a word table separated by |. Each word token in the payload
 * is then replaced by its table entry. A token is the table index written in that radix by
 * Unbaser. When there is no match, a number fails to parse, or an index falls outside the table,
 * unpack returns null.
 */
package com.norrotec.rplayer.helpers;

public class JsUnpacker {

    private final String packed;

    public JsUnpacker(String packedJS) {
        this.packed = packedJS;
    }

    public String unpack() {
        try {
            // Group 1 is the quoted payload, groups 2 and 3 are the radix and count, and group 4
            // is the table. DOTALL lets the payload span lines.
            String pattern = "}\\s*\\('(.*)',\\s*(.*?),\\s*(.*?),\\s*'(.*?)'\\.split\\('\\|'\\)";
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.DOTALL);
            java.util.regex.Matcher m = p.matcher(packed);

            if (m.find()) {
                String payload = m.group(1);
                // A radix or count that is not a plain integer throws NumberFormatException, and
                // the catch below turns it into null.
                int radix = Integer.parseInt(m.group(2));
                int count = Integer.parseInt(m.group(3));
                // A negative limit keeps trailing empty entries. A table shorter than count
                // throws when indexed past its end, and unpack returns null.
                String[] symtab = m.group(4).split("\\|", -1);

                Unbaser unbaser = new Unbaser(radix);
                String result = payload;
                java.util.Map<String, String> words = new java.util.HashMap<>();

                // Replace tokens
                for (int i = count - 1; i >= 0; i--) {
                    if (symtab[i] != null && !symtab[i].isEmpty()) {
                        String token = unbaser.unbase(i);
                        words.put(token, symtab[i]);
                    }
                }
                // Whole words are replaced in one pass, so an inserted word is never replaced
                // again. quoteReplacement makes $ and \ in the word literal.
                java.util.regex.Matcher w = java.util.regex.Pattern.compile("\\b\\w+\\b").matcher(payload);
                StringBuffer sb = new StringBuffer();
                while (w.find()) {
                    String word = words.get(w.group());
                    w.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(word != null ? word : w.group()));
                }
                w.appendTail(sb);
                result = sb.toString();
                return result;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static class Unbaser {
        private final int radix;
        /**
         * Digit order for bases up to 62: digits first, then lowercase, then uppercase.
         */
        private static String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

        public Unbaser(int radix) {
            this.radix = radix;
        }

        public String unbase(int value) {
            // Zero needs its own case because the loop below would not run and would return an
            // empty string.
            if (value == 0) return "0";
            StringBuilder builder = new StringBuilder();
            int val = value;
            while (val > 0) {
                // Digits come out least significant first and are inserted at the front. A radix
                // above 62 makes charAt throw, which unpack turns into null.
                builder.insert(0, ALPHABET.charAt(val % radix));
                val = val / radix;
            }
            return builder.toString();
        }
    }
}
