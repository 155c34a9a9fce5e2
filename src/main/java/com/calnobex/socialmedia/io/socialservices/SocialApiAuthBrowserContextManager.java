/*
 * Supplies SocialApiBrowserContext instances to the base manager. Each context is named from a
 * three-entry string table that a static initializer fills before any context is built. Each
 * context also carries a fair lock that runs its authentication attempts one at a time.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.commons.io.browser.AuthBrowserContext;
import com.calnobex.commons.util.Util;
import com.calnobex.commons.util.function.SupplierEx2;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

public class SocialApiAuthBrowserContextManager extends AuthBrowserContextManager<AuthBrowserContext> {

    public static final class SocialApiBrowserContext extends AuthBrowserContext {
        private final static String[] strings;

        /**
         * Fair mode: waiting threads acquire the lock in arrival order.
         */
        private final ReentrantLock lock = new ReentrantLock(true);

        public SocialApiBrowserContext(String accountName) {
            super(withPrefix(accountName), strings[2]);
        }

        @NotNull
        private static String withPrefix(String accountName) {
            // A null name, as the base manager passes for its default context, picks entry 0;
            // otherwise entry 1 is prepended to the name.
            return accountName != null ? strings[1] + accountName : strings[0];
        }

        /**
         * Takes the lock interruptibly so a waiting thread can be cancelled, then passes the
         * supplier and time limit to Util.waitForAndReturn. The finally block releases the lock
         * even when the wait throws.
         */
        public void tryAuth(long timeToWaitAuthMs, SupplierEx2<Boolean, IOException, InterruptedException> runnable) throws IOException, InterruptedException {
            lock.lockInterruptibly();
            try {
                Util.waitForAndReturn(timeToWaitAuthMs, runnable::get);
            } finally {
                lock.unlock();
            }
        }

        static {
            // XOR-decodes the packed chunks into the string array
            String[] decoded = new String[3];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            char chunkLength = '\n';
            int position = -1;
            while (true) {
                position++;
                // Each chunk's length comes from the char just before it, starting from the
                // initial length. Each char is XORed with a key that repeats every seven
                // positions, and the loop ends once the position reaches the end of the packed
                // text.
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                int k = 0;
                do {
                    char c;
                    switch (k % 7) {
                        case 0: c = '`'; break;
                        case 1: c = '_'; break;
                        case 2: c = 'g'; break;
                        case 3: c = '\u007f'; break;
                        case 4: c = 'i'; break;
                        case 5: c = 'B'; break;
                        default: c = '\027';
                    }
                    chars[k] = (char) (chars[k] ^ c);
                    k++;
                } while (k < chars.length);
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            strings = decoded;
        }
    }

    @Override
    @NotNull
    protected
    AuthBrowserContext createContext(String accountName) {
        return new SocialApiBrowserContext(accountName);
    }
}
