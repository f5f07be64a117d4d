/*
 * Opens the month view in headless Chromium through Selenium and walks the add dialog. Sign-in
 * comes from an Authorization header set over the DevTools protocol. The test checks the prefilled
 * date, the end date row that appears once a repeat is chosen, the required-field alert, and that
 * the saved event appears in the month. The driver is quit in the finally block even when an
 * assertion fails.
 */
package calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/* The page's script at work in Debian's headless Chromium. */
public class BrowserTest
	{
	@Test
	void addDialogRefusesAnEmptyEventThenSavesIt()
		throws Exception
		{
		// Runs without a display or GPU, with background networking, component updates and sync
		// turned off.
		ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update", "--disable-sync");
		ChromeDriver driver = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
		try
			{
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(10));
			// signed in as ann, as the sign-in stand-in takes it
			driver.executeCdpCommand("Network.enable", Map.of());
			// Every request then carries Basic credentials whose password equals the user name, as
			// TestSite.send sends them.
			driver.executeCdpCommand("Network.setExtraHTTPHeaders", Map.of("headers", Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:ann".getBytes()))));
			// the first visit sets the datehours cookie and loads the page again
			driver.get(TestSite.url());
			driver.get(TestSite.url());
			wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(".month_view")));
			int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			// Matches the td whose bold link text is today's day number, e.g. '7' on the 7th.
			WebElement cell = driver.findElement(By.xpath("//table[@class='month_view']//td[b/a='" + day + "']"));
			new Actions(driver).moveToElement(cell).perform();
			cell.findElement(By.linkText("add")).click();
			WebElement date = wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("date")));
			// The date field ends in the day padded to two digits, e.g. "-07".
			assertTrue(date.getAttribute("value").endsWith(String.format("-%02d", day)));
			WebElement end_date_row = driver.findElement(By.id("end_date_row"));
			// The end date row is hidden for a non-repeating event and shows as a table row once a
			// repeat is chosen.
			assertEquals("none", end_date_row.getCssValue("display"));
			new Select(driver.findElement(By.id("repeat"))).selectByVisibleText("every week");
			assertEquals("table-row", end_date_row.getCssValue("display"));
			driver.findElement(By.cssSelector(".modal .btn-primary")).click();
			// Saving with no event text shows the same "event is required." message the server
			// returns for such a post.
			assertEquals("event is required.", wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(".modal .alert"))).getText());
			driver.findElement(By.id("event")).sendKeys("Browser party");
			driver.findElement(By.cssSelector(".modal .btn-primary")).click();
			wait.until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(".modal")));
			// Each wait allows up to the ten seconds given to the WebDriverWait.
			wait.until(ExpectedConditions.textToBePresentInElementLocated(By.cssSelector(".month_view"), "Browser party"));
			}
		finally
			{
			driver.quit();
			}
		}
	}
