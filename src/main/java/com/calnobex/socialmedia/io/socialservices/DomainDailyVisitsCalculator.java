package com.calnobex.socialmedia.io.socialservices;

public
class DomainDailyVisitsCalculator {

    private DomainDailyVisitsCalculator(){}

    public static
    long calcDailyVisits(int pageRank){

        if (Integer.MAX_VALUE == pageRank) {
            return -2L;
        }
        
        return Math.round(Math.pow(pageRank,-1.008)*30357493.4);
    }


    public static
    void main(String[] args) {
        assertDailyVisits(1, 30357493);
        assertDailyVisits(5, 5993826);
        assertDailyVisits(10, 2980341);

        assertDailyVisits(10000, 2820);

        assertDailyVisits(5324, 5324);
        assertDailyVisits(2848, 10002);
        assertDailyVisits(2849, 9999);
        assertDailyVisits(2696618, 10);

        assertDailyVisits(5363647, 5);

        assertDailyVisits(26477858, 1);
    }

    private static
    void assertDailyVisits(int pr, int shouldBe){
        assert calcDailyVisits(pr) == shouldBe : new StringBuilder().append(messages[1]).append(pr).append(messages[0]).append(shouldBe).append(messages[2]).append(calcDailyVisits(pr)).toString();
    }

    private static final String[] messages;
    static {
        // XOR-decodes the packed chunks into the message array
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u000f';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int k = 0;
            do {
                char c;
                switch (k % 7) {
                case 0:
                    c = '\t';
                    break;
                case 1:
                    c = '%';
                    break;
                case 2:
                    c = '{';
                    break;
                case 3:
                    c = 'w';
                    break;
                case 4:
                    c = '~';
                    break;
                case 5:
                    c = 'V';
                    break;
                default:
                    c = '<';
                    break;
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
        messages = decoded;
    }
}
