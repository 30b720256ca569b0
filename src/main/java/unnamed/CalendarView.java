/*
 * Draws a month grid for a selected date and lets keys move the selection by a day or a week,
 * crossing month and year boundaries. paint stacks a header with the month name and year, a
 * weekday label row, a separator and a grid of day numbers, placed in columns by firstWeekday. The
 * shared calendar field holds the selected date, and firstWeekday must be recomputed whenever its
 * month changes, as previousMonth, nextMonth and the constructors do. loadState binds the item and
 * reads its stored value. Confirming writes the date back to the document as month/day/year,
 * schedules a BackAction and repaints.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CalendarView extends ListItem
    implements KeyHandler
{

    public final void paint(Graphics g)
    {
        // The background is painted first so that the text and lines drawn later sit on top of it.
        paintBackground(g);
        g.setFont(FontUtil.plainFont);
        int y = 0;
        int fontHeight = g.getFont().getHeight();
        // With a 12-pixel font, the header sits at y 1, the labels at 15, the separator at 28 and
        // the grid starts at 30; the extra 1-pixel steps leave gaps between the bands.
        drawHeader(g, y += 1);
        y = y + fontHeight + 1;
        drawDayLabels(g, y += 1);
        y = y + fontHeight + 1;
        drawSeparator(g, y);
        y += 2;
        drawDays(g, y);
    }

    private void drawSeparator(Graphics g, int y)
    {
        // The line spans the view width less margin on each side.
        int separatorWidth = width - margin * 2;
        g.drawLine(margin, y, margin + separatorWidth, y);
    }
    private void drawHeader(Graphics g, int y)
    {
        // Calendar.MONTH is zero-based, so it indexes monthLabels directly; the year follows after
        // three spaces.
        String s = monthLabels[calendar.get(Calendar.MONTH)] +"   "+ calendar.get(Calendar.YEAR);
        g.setColor(activeForeground);
        g.drawString(s, width / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawDayLabels(Graphics g, int y)
    {
        for(int i = 0; i < dayChars.length; i++)
        {
            g.setColor(foreground);
            char dayChar = dayChars[i];
            // The label whose column matches today's DAY_OF_WEEK, shifted so that Sunday is 0, is
            // drawn in activeForeground.
            int currentDayOfWeek = i % daysPerWeek;
            if(currentDayOfWeek == calendar.get(Calendar.DAY_OF_WEEK) - 1)
                g.setColor(this.activeForeground);
            // The x value is the centre of the column: padding, plus the column's left edge, plus
            // half a cell.
            g.drawChar(dayChar, padding + cellWidth + (currentDayOfWeek * cellWidth) - (cellWidth/2), y, Graphics.TOP | Graphics.HCENTER);
            g.setColor(foreground);
        }

    }

    private void drawDays(Graphics g, int y)
    {
        int viewableHeight = height - y;
        int viewableWidth = width - padding * 2 - y;
        // The grid uses the smaller of the remaining height and width.
        int totalViewable = viewableHeight >= viewableWidth ? viewableWidth : viewableHeight;
        int fontHeight = g.getFont().getHeight();
        // Spare space is split evenly over weekRows rows; with 120 pixels, a 12-pixel font and 6
        // rows, each row is 12 + (120 - 72) / 6 = 20 pixels.
        int rowHeight = fontHeight + (totalViewable - fontHeight * weekRows) / weekRows;
        int daysInMonth = daysInMonth(calendar.get(Calendar.MONTH));
        int currentDay = calendar.get(Calendar.DATE);
        g.setFont(FontUtil.plainFont);
        for(int i = 0; i < daysInMonth; i++)
        {
            // Offsetting by firstWeekday puts day one under its weekday; if the month starts on a
            // Wednesday (3), day 5 (i = 4) gives 7, so it lands at row 1, column 0.
            int rowIndex = (i + firstWeekday) / daysPerWeek;
            int columnIndex = (i + firstWeekday) % daysPerWeek;
            int dayX = padding + columnIndex * cellWidth;
            int dayY = y + rowIndex * rowHeight;
            // The selected date gets an activebackground cell and activeForeground text, and the
            // colour is restored afterwards so the following days use foreground.
            if(currentDay == i + 1)
            {
                g.setColor(styleSheet.getColor("activebackground"));
                g.fillRect(dayX, dayY, cellWidth, rowHeight);
                g.setColor(activeForeground);
            }
            String s = String.valueOf(i + 1);
            // The text top sits half a font height above the row centre, which centres it
            // vertically.
            g.drawString(s, dayX + cellWidth / 2, dayY + rowHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
            if(currentDay == i + 1)
                g.setColor(foreground);
        }

    }

    public final void handleKey(int keyCode)
    {
        // newDay is zero-based so that wrapping compares against the month length directly. It is
        // written back plus one after the switch, so keys that match no case set the same date
        // again.
        int newDay = calendar.get(Calendar.DATE) - 1;
        int newMonth = calendar.get(Calendar.MONTH);
        switch(keyCode)
        {
        case 10:
        case 13:
        case 16:
        case 256:
            // The month is made one-based, which is the form the String constructor parses back.
            dateText = "" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE) + "/" + calendar.get(Calendar.YEAR);
            if(dateText != null)
                super.document.setAttribute(itemIndex, "value", dateText);
            ScreenCanvas.setForceRefresh(true);
            JobScheduler.schedule(new BackAction());
            MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            break;
        case 512:
            // This code leaves without writing the date.
            ScreenCanvas.setForceRefresh(true);
            JobScheduler.schedule(new BackAction());
            MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            break;
        case Canvas.KEY_POUND:
            // Appends a space to dateText and moves editOffset past it.
            dateText += " ";
            editOffset++;
            MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            break;
        case 213: 
            newDay++;
            // Moving past the last day wraps into the next month: from 31 January, newDay becomes
            // 31, minus 31 gives 0, and nextMonth moves to February, so the date becomes 1
            // February.
            if(newDay >= daysInMonth(newMonth))
            {
                newDay -= daysInMonth(newMonth);
                nextMonth();
            }
            MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            break;
        case 212:
            newDay--;
            if(newDay < 0)
                newDay = daysInMonth(previousMonth()) + newDay;
            MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            break;
        case 211:
            // A week step wraps across month ends the same way a single day does.
            newDay += daysPerWeek;
            if(newDay >= daysInMonth(newMonth))
            {
                newDay -= daysInMonth(newMonth);
                nextMonth();
            }
            MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            break;
        case 210:
            newDay -= daysPerWeek;
            if(newDay < 0)
                newDay = daysInMonth(previousMonth()) + newDay;
            MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            break;
        }

        calendar.set(Calendar.DATE, newDay + 1);
    }

    public final int getPriority()
    {
        return 528;
    }

    public final boolean isFocusable()
    {
        return false;
    }

    public final boolean isInteractive()
    {
        return false;
    }

    /**
     * Steps calendar back one month, going from January to December of the previous year. It then
     * recomputes firstWeekday from the first day of the new month and returns the new zero-based
     * month.
     */
    private int previousMonth()
    {
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        currentMonth--;
        if(currentMonth < Calendar.JANUARY)
        {
            currentMonth = Calendar.DECEMBER;
            currentYear--;
        }
        calendar.set(Calendar.MONTH, currentMonth);
        calendar.set(Calendar.YEAR, currentYear);
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(Calendar.MONTH, currentMonth);
        tempCal.set(Calendar.YEAR, currentYear);
        tempCal.set(Calendar.DATE, 1);
        firstWeekday = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
        return currentMonth;
    }

    /**
     * Works like previousMonth in the other direction, going from December to January of the next
     * year.
     */
    private int nextMonth()
    {
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        currentMonth++;
        if(currentMonth > Calendar.DECEMBER)
        {
            currentMonth = Calendar.JANUARY;
            currentYear++;
        }
        calendar.set(Calendar.MONTH, currentMonth);
        calendar.set(Calendar.YEAR, currentYear);
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(Calendar.MONTH, currentMonth);
        tempCal.set(Calendar.YEAR, currentYear);
        tempCal.set(Calendar.DATE, 1);
        firstWeekday = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
        return currentMonth;
    }

    /**
     * The argument is reduced modulo 12. February gains a day when the calendar's current year is
     * divisible by 4, so callers must update the year first, as previousMonth and nextMonth do
     * before handleKey calls this.
     */
    private char daysInMonth(int monthOfYear)
    {
        int monthIndex = monthOfYear % 12;
        char m = monthLengths[monthIndex];
        if(monthIndex == Calendar.FEBRUARY && calendar.get(Calendar.YEAR) % 4 == 0)
            m++;
        return m;
    }

    /**
     * Binds to the document entry and keeps its value attribute as dateText, with editOffset set
     * to the text's length.
     */
    public final void loadState(int index, Document module)
    {
        super.bind(index, module);
        dateText = super.document.getAttribute(index, "value");
        String maxLengthString;
        if((maxLengthString = super.document.getAttribute(index, "length")) != null && !maxLengthString.equals(""))
            Integer.parseInt(maxLengthString);
        if(dateText != null)
            editOffset = dateText.length();
    }

    public CalendarView()
    {
        dateText = null;
        editOffset = -1;
        margin = 5;
        activeForeground = styleSheet.getColor("activeforeground");
        foreground = styleSheet.getColor("foreground");
        dayChars = new char[] {};
        monthNames = new String[] {
            "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", 
            "November", "December"
        };
        monthLengths = new char[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        monthLabels = monthNames;
        weekRows = 6;
        daysPerWeek = 7;
        padding = 3;
        // Splits the width, less padding on each side, into seven columns, using the width as it
        // stands at construction.
        cellWidth = (width - padding * 2) / daysPerWeek;
        calendar = Calendar.getInstance();
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(Calendar.DATE, 1);
        // DAY_OF_WEEK is 1 for Sunday, so firstWeekday runs from 0 to 6 with Sunday as column 0;
        // here it is the weekday of the first of the current month.
        firstWeekday = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public CalendarView(String data)
    {
        // Expects month/day/year with a one-based month, as handleKey writes it. Without a slash
        // the current date is kept; one slash or non-numeric parts make parsing throw.
        this();
        int firstSepIndex;
        if((firstSepIndex = data.indexOf('/')) != -1)
        {
            int secondSepIndex = data.indexOf('/', firstSepIndex + 1);
            calendar.set(Calendar.MONTH, Integer.parseInt(data.substring(0, firstSepIndex)) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(data.substring(firstSepIndex + 1, secondSepIndex)));
            calendar.set(Calendar.YEAR, Integer.parseInt(data.substring(secondSepIndex + 1)));
        }
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        tempCal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        tempCal.set(Calendar.DATE, 1);
        // Recomputed because the no-argument constructor set it for the current month, not the
        // parsed one.
        firstWeekday = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * The selected date as month/day/year text, null until loaded or confirmed.
     */
    public String dateText;
    /**
     * Set to -1 when no text is loaded, otherwise to the text's length.
     */
    public int editOffset;
    public int margin;
    /**
     * The zero-based weekday column of the first day of the calendar's month, with Sunday as 0.
     */
    public int firstWeekday;
    public char dayChars[];
    public String monthNames[];
    public char monthLengths[];
    /**
     * Refers to the same array as monthNames.
     */
    public String monthLabels[];
    public int weekRows;
    public int daysPerWeek;
    public int padding;
    public int cellWidth;
    public int activeForeground;
    public int foreground;
    /**
     * The selected date, which paint reads and key handling moves.
     */
    public Calendar calendar;
}
