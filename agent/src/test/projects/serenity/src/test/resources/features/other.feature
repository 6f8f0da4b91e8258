Feature: Other search

  Scenario: Not in the rerun list
    Given the browser opens "https://example.net"
