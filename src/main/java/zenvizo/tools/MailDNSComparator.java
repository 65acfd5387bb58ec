/*
 * Orders MX records by ascending priority, so a lower number sorts first; non-MXRecord arguments
 * fail the casts.
 */
package zenvizo.tools;

import java.util.Comparator;

import org.xbill.DNS.MXRecord;

class MailDNSComparator implements Comparator
{
   public int compare(Object o1, Object o2)
   {
      MXRecord mx1 = (MXRecord) o1;
      MXRecord mx2 = (MXRecord) o2;
      return mx1.getPriority() - mx2.getPriority();
   }
   public boolean equals(Object o1)
   {
      return false;
   }
}
