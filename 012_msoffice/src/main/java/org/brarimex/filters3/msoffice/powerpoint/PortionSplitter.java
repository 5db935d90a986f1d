/*
 * Splits PowerPoint text portions so that each private-use character sits in a portion of its own,
 * with the ordinary text around it kept as separate portions. splitPortions walks a portion
 * collection. For each portion that has a symbol font, it calls splitPortion, removes the original
 * and inserts the pieces at the same position. splitPortion gathers ordinary characters in one
 * buffer. createNewPortion turns that buffer into a new portion built from the original and
 * empties it, so each piece starts from an empty buffer.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IPortion;
import com.aspose.slides.IPortionCollection;
import com.aspose.slides.Portion;

import java.util.ArrayList;
import java.util.List;

public class PortionSplitter
{
    PortionSplitter()
    {
    }

    /**
     * Casts to Portion, so the argument must be a Portion instance or a ClassCastException is
     * thrown. Clearing the buffer after taking its text is what lets splitPortion reuse it for the
     * next piece.
     */
    private IPortion createNewPortion(final IPortion p_oldPortion, final StringBuilder p_newPortionTextBuffer)
    {
        final IPortion newPortion = new Portion((Portion) p_oldPortion);
        newPortion.setText(p_newPortionTextBuffer.toString());
        final int endOfBuffer = p_newPortionTextBuffer.length();
        p_newPortionTextBuffer.delete(0, endOfBuffer);

        return newPortion;
    }

    /**
     * Example: the text a, b, a private-use character, c yields three portions in order: "ab", the
     * private-use character alone, then "c". Empty text yields an empty list.
     */
    private List<IPortion> splitPortion(final IPortion p_portion)
    {
        final List<IPortion> newPortions = new ArrayList<IPortion>();
        final String portionText = p_portion.getText();
        final int portionTextLength = portionText.length();
        final int loopLength = portionTextLength - 1;
        final StringBuilder newPortionTextBuffer = new StringBuilder();
        final int privateUse = Character.PRIVATE_USE;

        for (int i = 0; i < portionTextLength; i++)
        {
            final char readChar = portionText.charAt(i);
            int getChar = Character.getType(readChar);

            // Each private use character gets a portion of its own.
            if (getChar == privateUse)
            {
                // Pending ordinary text is written out first, so it keeps its place before the
                // private-use character.
                if (newPortionTextBuffer.length() > 0)
                {
                    newPortions.add(createNewPortion(p_portion, newPortionTextBuffer));
                }

                newPortionTextBuffer.append(readChar);

                newPortions.add(createNewPortion(p_portion, newPortionTextBuffer));
            }
            else
            {
                newPortionTextBuffer.append(readChar);
                // The last character writes out the buffer. A trailing private-use character needs
                // no such step because it was already written on its own.
                if (i == loopLength)
                {
                    newPortions.add(createNewPortion(p_portion, newPortionTextBuffer));
                }
            }
        }

        return newPortions;
    }

    void splitPortions(final IPortionCollection p_portions)
    {
        int portionsSize = p_portions.getCount();
        for (int i = 0; i < portionsSize; i++)
        {
            final IPortion portion = p_portions.get_Item(i);

            // Split the portion only if it specifies a Symbol font.
            if (null != portion.getPortionFormat().getSymbolFont())
            {
                final List<IPortion> newPortions = splitPortion(portion);

                // Remove the old portion.
                p_portions.removeAt(i);

                // Insert new portions in place of the old one.
                final int newPortionsSize = newPortions.size();
                for (int j = 0; j < newPortionsSize; j++)
                {
                    p_portions.insert(i + j, newPortions.get(j));
                }

                // Adjust the iteration index and the portions collection
                // size.
                i += newPortionsSize - 1;
                // Example: a portion at index 2 split into 3 pieces fills indexes 2 to 4. i
                // becomes 4 and the loop's increment moves it to 5, the next original portion,
                // while portionsSize grows by 2. An empty split adds -1, so the next original
                // portion, which has moved down to i, is still visited.
                portionsSize += newPortionsSize - 1;
            }
        }
    }
}
